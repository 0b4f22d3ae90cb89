/*
 * Handles account actions for an app over HTTP, as an abstract servlet whose subclasses supply the
 * names and helpers. A POST carries a "tag" parameter, and doPost routes it to one of the do*
 * methods. Each of those methods starts from getEmptyJsonMap, fills in success, error codes and
 * user fields from the string arrays the database helper returns, and doPost then turns the map
 * into JSON with Gson. The Google actions first check the posted ID token through the JWTChecker
 * obtained in init. A GET with a "k" parameter completes an emailed activation and answers with an
 * HTML page.
 */
package com.belrera.server.servlets;

import com.google.api.client.auth.openidconnect.IdToken;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public abstract class Login extends HttpServlet {
	/**
	 * Database access used by every action. Nothing in this class assigns it, so it has to be set
	 * by the hooks called from init before any request is served.
	 */
	protected DBHelperInterface dbHelper;
	/**
	 * Sends the activation, welcome, changed-password and reset mails. Like dbHelper, it is not
	 * assigned in this class and is left to the init hooks.
	 */
	protected MailInterface mailHandler;
	protected String packageName;
	/**
	 * Passed to every MailText builder as the application name. Nothing here assigns it, so it is
	 * expected from setNames.
	 */
	protected String appName;
	/**
	 * Verifies Google ID tokens for the three Google actions. It is obtained once in init.
	 */
	protected JWTChecker mJwtChecker;
	/**
	 * Holds the request URL of the most recent POST and is overwritten on each one. doRegister
	 * appends "?k=" and the key to it, so before any POST the mailed link is only the query part.
	 */
	protected String activationPath = "";
	
	/**
	 * @see javax.servlet.GenericServlet#init()
	 */
	public void init() throws ServletException {
		super.init();
		ServletContext context = getServletContext();
		// setNames runs before getHelpers, so a subclass's helper setup can already use the names
		// it set.
		setNames();
		getHelpers(context);
		
		// Constructs a checker only when getInstance returns null. In both branches it then reads
		// the checker back through getInstance instead of keeping the new object, so every servlet
		// ends up with whatever getInstance returns.
		if (JWTChecker.getInstance() == null) {
			new JWTChecker();
			mJwtChecker = JWTChecker.getInstance();
		} else {
			mJwtChecker = JWTChecker.getInstance();
		}

	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The key is the value that doRegister appends as "?k=" to the mailed link. A missing
		// parameter arrives as null, and doActivate answers it with an invalid-code page.
		String activationKey = request.getParameter("k");
		try {
			doActivate(response, activationKey);
		} catch (Exception e) {
			// Any exception that escapes doActivate ends here with a generic failure page,
			// including an exception thrown while writing its own page.
			String message = "Activation failed. Please try again.";
			writeActivationMessage(response, message, false);
		}
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @param request
	 *            servlet request
	 * @param response
	 *            servlet response
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Stays null when the tag matches no branch or the chosen action throws. Gson then turns
		// null into the text null, so the client receives a body of null rather than an error
		// object.
		HashMap<String,Object> jsonMap = null;
		// String.valueOf turns a missing parameter into the string "null". That matches no branch,
		// and tag.equals never runs on a null receiver.
		String tag = String.valueOf(request.getParameter("tag"));
		// The activation mail's link comes back to this servlet's GET, at the URL this post reached.
		activationPath = request.getRequestURL().toString();

		// Each branch reads only the parameters its action needs and passes them on unchecked. The
		// do* methods test their own required parameters for null and answer error 3.
		if (tag.equals("login")) {
			try {
				String email = request.getParameter("email");
				String password = request.getParameter("password");
				jsonMap = doLogin(email, password);
			} catch (Exception e) {
				// Exceptions in any branch are only printed to the server log, and the response
				// body then becomes null.
				e.printStackTrace();
			}
		} else if (tag.equals("logingoogle")) {
			try {
				String email = request.getParameter("email");
				String token = request.getParameter("token");
				jsonMap = doGoogleLogin(email, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("register")) {
			try {
				String name = request.getParameter("name");
				String email = request.getParameter("email");
				String password = request.getParameter("password");
				jsonMap = doRegister(name, email, password);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("registergoogle")) {
			try {
				String name = request.getParameter("name");
				String email = request.getParameter("email");
				String token = request.getParameter("token");
				jsonMap = doGoogleRegister(name, email, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("pending")) {
			try {
				String email = request.getParameter("email");
				jsonMap = doPending(email);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("updateaccount")) {
			try {
				String email = request.getParameter("email");
				String oldPassword = request.getParameter("oldPassword");
				String newPassword = request.getParameter("newPassword");
				jsonMap = doUpdateAccount(email, oldPassword, newPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("deleteaccount")) {
			try {
				String email = request.getParameter("email");
				String oldPassword = request.getParameter("oldPassword");
				jsonMap = doDeleteAccount(email, oldPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("deletegoogleaccount")) {
			try {
				String email = request.getParameter("email");
				String token = request.getParameter("token");
				jsonMap = doDeleteGoogleAccount(email, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}  else if (tag.equals("forgotpassword")) {
			try {
				String email = request.getParameter("email");
				jsonMap = doForgot(email);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (tag.equals("resetpassword")) {
			try {
				String email = request.getParameter("email");
				String password = request.getParameter("password");
				String token = request.getParameter("token");
				jsonMap = doResetPassword(email, password, token);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Gson writes the HashMap as a JSON object. The nested user maps become nested objects,
		// and the integer codes become JSON numbers.
		Gson gson = new Gson();
		String json = gson.toJson(jsonMap);
		
		response.setContentType("application/json");
		response.setCharacterEncoding("utf-8");
		// The UTF-8 encoding is set before getWriter is first called, because a servlet writer's
		// encoding is fixed once it has been obtained.
		response.getWriter().write(json);
	}

	/**
	 * Every action starts from this map, so clients always see the tag, success and error keys,
	 * with success 0 and error 0 until an action overwrites them. The tag is echoed back as given
	 * here and need not equal the request's tag, as with "googlelogin" for the logingoogle action.
	 */
	public HashMap<String,Object> getEmptyJsonMap(String tag) {
		HashMap<String,Object> jsonMap = new HashMap<String,Object>();
		jsonMap.put("tag", tag);
		jsonMap.put("success",0);
		jsonMap.put("error",0);
		return jsonMap;
	}
	
	/*
	 * error numbers reference:
	 * 0 good
	 * 1 invalid login
	 * 2 duplicate email
	 * 3 invalid data
	 * 4 temp user error
	 * 5 invalid email
	 * 6 could not validate login
	 * 7 more could not validate login
	 * 8 google account can not be used (details)
	 * 9 google account can not be used (nickname)
	 * 10 Could not activate google signup
	 * 11 Could not authorize
	 */

	public HashMap<String,Object> doLogin(String email, String password) {
		// Authenticates by email and password through dbHelper with true as the third flag, and on
		// a match reads indexes 0 to 4 as uid, name, email, created_at and cookie_key. The
		// outcomes are success 1 with those fields, error 1 when no user matches, error 6 if
		// reading the array fails, error 7 if the lookup throws, and error 3 if either parameter
		// is null.
		HashMap<String,Object>jsonMap;
		jsonMap = getEmptyJsonMap("login");
		
		if (email != null && password != null) {
			try {
				String[] user = dbHelper.getUserByEmailAndPassword(email, password, true);

				if (user != null) {
					// user found
					try {
						jsonMap.put("success", 1);
						jsonMap.put("uid", user[0]);
						HashMap<String,String>jsonUser = new HashMap<String,String>();
						jsonUser.put("name", user[1]);
						jsonUser.put("email", user[2]);
						jsonUser.put("created_at", user[3]);
						jsonUser.put("cookie_key", user[4]);
						
						jsonMap.put("user", jsonUser);
					} catch (Exception e) {
						jsonMap.put("error", 6);
						jsonMap.put("error_msg", "Could not validate");
					}
				} else {
					// user not found
					jsonMap.put("error", 1);
					jsonMap.put("error_msg", "Login details invalid");
				}
			} catch (Exception e) {
				e.printStackTrace();
				jsonMap.put("error", 7);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}
	
	/**
	 * Verifies the Google ID token before anything else, so a bad token gives error 11 even when
	 * email is null. The token's picture claim is passed to the lookup as the photo when present;
	 * otherwise the empty string is passed.
	 */
	public HashMap<String,Object> doGoogleLogin(String email, String token) {
		HashMap<String,Object>jsonMap;
		jsonMap = getEmptyJsonMap("googlelogin");
		
		IdToken.Payload payload = mJwtChecker.getPayload(email, token);
		String photo = "";
		if (payload == null) {
			jsonMap.put("error", 11);
			jsonMap.put("error_msg", "Could not authorize with server");
		} else {
			// The claim is cast to String outside any try here. A claim of another type would
			// throw ClassCastException out to doPost, which logs it and returns null.
			String payloadPicture = (String) payload.get("picture");
			if (payloadPicture != null) photo = payloadPicture;
	
			if (email != null) {
				try {
					String[] user = dbHelper.getGoogleUserByEmail(email, photo, true);
					// check for login response
					if (user != null) {
						// Success needs index 5 to be "1" and index 6 to be "0". Index 5 of "-1"
						// with index 6 "0" is a pending user who must still choose a nickname
						// (error 9), and any other combination gives error 8; for example, index 5
						// "1" with index 6 "1" falls to error 8.
						if (user[5] != null && "1".equals(user[5]) && user[6] != null && "0".equals(user[6])) {
							// user successfully logged in						
							try {
								jsonMap.put("success", 1);
								jsonMap.put("uid", user[0]);
								HashMap<String,String>jsonUser = new HashMap<String,String>();
								jsonUser.put("name", user[1]);
								jsonUser.put("email", user[2]);
								jsonUser.put("created_at", user[3]);
								jsonUser.put("cookie_key", user[4]);
								// Index 7 is passed through as the "converted" field, which only
								// this Google login response includes.
								jsonUser.put("converted", user[7]);
								
								jsonMap.put("user", jsonUser);
							} catch (Exception e) {
								jsonMap.put("error", 6);
								jsonMap.put("error_msg", "Could not validate");
							}
						} else {
							if (user[5] != null && "-1".equals(user[5]) && user[6] != null && "0".equals(user[6])) {
								// need nickname
								jsonMap.put("error", 9);
								jsonMap.put("error_msg", "User is pending, need nickname");
							} else {
								// error
								jsonMap.put("error", 8);
								jsonMap.put("error_msg", "Account can not be used");
							}
						}
					} else {
						// user not found
						jsonMap.put("error", 1);
						jsonMap.put("error_msg", "Login details invalid or not activated");
					}
				} catch (Exception e) {
					e.printStackTrace();
					jsonMap.put("error", 7);
					jsonMap.put("error_msg", "Could not validate");
				}
			} else {
				// required post params are missing
				jsonMap.put("error", 3);
				jsonMap.put("error_msg", "Invalid form data sent");
			}
		}
		return jsonMap;
	}

	/**
	 * Registration by password does not create the account directly. It runs createActivationKey
	 * and mails a link, and the account is completed only when that link is opened and doGet calls
	 * doActivate.
	 */
	public HashMap<String,Object> doRegister(String name, String email, String password) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("register");
		
		if (name != null && email != null && password != null) {
			try {
				// A taken user name is reported as error 3, the same code used for missing
				// parameters, so clients have to read error_msg to tell the two apart.
				if (dbHelper.isUserNameExisted(name)) {
					// user already existed
					jsonMap.put("error", 3);
					jsonMap.put("error_msg", "User name already exists");
				} else {
					if (dbHelper.isEmail(email)) {
						// An email already in use is accepted only when getPendingUserByEmail also
						// finds a pending user for it. An existing email with no pending user
						// gives error 2.
						if (dbHelper.isUserEmailExisted(email)) {
							// find temp_user
							String[] pending_user = dbHelper.getPendingUserByEmail(email);
							if (pending_user != null) {
								// The returned array is read as user name, email and activation
								// key at indexes 0 to 2.
								String[] user = dbHelper.createActivationKey(name, password, email);
								if (user != null) {
									// store user
									// send mail
									try {
										String username = user[0];
										String my_email = user[1];
										String activation_key = user[2];
										// With activationPath ending in "/login" and key "abc",
										// the mailed link ends in "/login?k=abc", which reaches
										// doGet on the same servlet.
										String activationLink = activationPath + "?k=" + activation_key;
										String body = MailText.makeActivationText(appName, username, activationLink);
										String title = MailText.makeActivationTitle(appName);
										mailHandler.sendEmail(my_email, title, body);
										// Success is set only after the mail call returns. A mail
										// exception therefore reports error 6 even though
										// createActivationKey has already run.
										jsonMap.put("success", 1);
									} catch (Exception e) {
										jsonMap.put("error", 6);
										jsonMap.put("error_msg", "Could not validate");
									}
								} else {
									// user failed to store
									jsonMap.put("error", 1);
									jsonMap.put("error_msg", "Error occured during registration");
								}
							} else {
								// user email already existed
								jsonMap.put("error", 2);
								jsonMap.put("error_msg", "User email already registered");
							}
						} else {
							// A brand-new email takes the same key-and-mail path as a pending one.
							// The two cases differ only at activation, when doActivate looks for
							// the pending user again.
							String[] user = dbHelper.createActivationKey(name, password, email);
							if (user != null) {
								// store user
								// send mail
								try {
									String username = user[0];
									String my_email = user[1];
									String activation_key = user[2];
									String activationLink = activationPath + "?k=" + activation_key;
									String body = MailText.makeActivationText(appName, username, activationLink);
									String title = MailText.makeActivationTitle(appName);
									mailHandler.sendEmail(my_email, title, body);
									jsonMap.put("success", 1);
								} catch (Exception e) {
									jsonMap.put("error", 6);
									jsonMap.put("error_msg", "Could not validate");
								}
							} else {
								// user failed to store
								jsonMap.put("error", 1);
								jsonMap.put("error_msg", "Error occured during registration");
							}
						}
					} else {
						// invalid email
						jsonMap.put("error", 5);
						jsonMap.put("error_msg", "Please use a valid email address");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				// Any exception from the name, email or key steps is reported as error 10.
				jsonMap.put("error", 10);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}
	
	/**
	 * Unlike doRegister, a Google registration needs no emailed activation. After the token check
	 * it either activates an existing pending user under the new nickname or creates the Google
	 * user outright, then sends a welcome mail and returns the user fields.
	 */
	public HashMap<String,Object> doGoogleRegister(String name, String email, String token) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("googleregister");
		
		IdToken.Payload payload = mJwtChecker.getPayload(email, token);
		String photo = "";
		if (payload == null) {
			jsonMap.put("error", 11);
			jsonMap.put("error_msg", "Could not authorize");
		} else {
			String payloadPicture = (String) payload.get("picture");
			if (payloadPicture != null) photo = payloadPicture;
	
			if (name != null && email != null) {
				try {
					if (dbHelper.isUserNameExisted(name)) {
						// user already existed
						jsonMap.put("error", 3);
						jsonMap.put("error_msg", "Nickname already taken");
					} else {
						if (dbHelper.isEmail(email)) {
							if (dbHelper.isUserEmailExisted(email)) {
								// find pending_user
								String[] pending_user = dbHelper.getGoogleUserByEmail(email,"",true);
								// "-1" at index 5 is the same pending value that doGoogleLogin
								// answers with error 9. Any other value means the email belongs to
								// an account that is not pending, which gives error 2.
								if ("-1".equals(pending_user[5])) {
									// activate & rename
									boolean success = dbHelper.activatePendingUser(pending_user[0], email, name, "", "", 1, photo);
									if (success) {
										// activation succeeded
										// rename games
										try {
											// renameGames receives the pending uid parsed as an
											// int, together with the new nickname. A uid that is
											// not numeric lands in the catch as error 6.
											dbHelper.renameGames(Integer.parseInt(pending_user[0]), name);
											// send welcome mail
											String body = MailText.makeWelcomeText(appName, name);
											String title = MailText.makeWelcomeTitle(appName);
											mailHandler.sendEmail(email, title, body);
											// return user info
											jsonMap.put("success", 1);
											// The activation call returns only a boolean. So the
											// response combines the pending user's uid, created_at
											// and cookie_key with the name and email from the
											// request.
											jsonMap.put("uid", pending_user[0]);
											HashMap<String,String>jsonUser = new HashMap<String,String>();
											jsonUser.put("name", name);
											jsonUser.put("email", email);
											jsonUser.put("created_at", pending_user[3]);
											jsonUser.put("cookie_key", pending_user[4]);
											
											jsonMap.put("user", jsonUser);
										} catch (Exception e) {
											jsonMap.put("error", 6);
											jsonMap.put("error_msg", "Could not validate");
										}
									} else {
										// user failed to activate
										jsonMap.put("error", 1);
										jsonMap.put("error_msg", "Error occured during registration");
									}
								} else {
									// user email already existed
									jsonMap.put("error", 2);
									jsonMap.put("error_msg", "User email already registered");
								}
							} else {
								// user registering for the first time: no pending registration ever
								String[] user = dbHelper.createGoogleUser(name, email, photo);
								if (user != null) {
									// store user
									// send welcome mail
									try {
										String username = user[1];
										String my_email = user[2];
										String body = MailText.makeWelcomeText(appName, username);
										String title = MailText.makeWelcomeTitle(appName);
										mailHandler.sendEmail(my_email, title, body);
										// return user info
										jsonMap.put("success", 1);
										jsonMap.put("uid", user[0]);
										HashMap<String,String>jsonUser = new HashMap<String,String>();
										jsonUser.put("name", user[1]);
										jsonUser.put("email", user[2]);
										jsonUser.put("created_at", user[3]);
										jsonUser.put("cookie_key", user[4]);
										
										jsonMap.put("user", jsonUser);
									} catch (Exception e) {
										jsonMap.put("error", 6);
										jsonMap.put("error_msg", "Could not validate");
									}
								} else {
									// user failed to store
									jsonMap.put("error", 1);
									jsonMap.put("error_msg", "Error occured during registration");
								}
							}
						} else {
							// invalid email
							jsonMap.put("error", 5);
							jsonMap.put("error_msg", "Please use a valid email address");
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					jsonMap.put("error", 10);
					jsonMap.put("error_msg", "Could not validate");
				}
			} else {
				// required post params are missing
				jsonMap.put("error", 3);
				jsonMap.put("error_msg", "Invalid form data sent");
			}
		}
		return jsonMap;
	}
	
	// create pending player if they don't already exist
	// this is needed so they can receive the game invitation 
	public HashMap<String,Object> doPending(String email) {
		// An email with a pending user returns that user's uid, and a new email is stored through
		// storeTempUser. An email that belongs to an existing user who is not pending gives error
		// 1. An invalid email and any exception both report error 4, and nothing is printed.
		HashMap<String, Object> jsonMap;
		jsonMap = getEmptyJsonMap("pending");
		
		if (email != null) {
			try {
				if (dbHelper.isEmail(email)) {
					if (dbHelper.isUserEmailExisted(email)) {
						// find pending_user
						String[] user = dbHelper.getPendingUserByEmail(email);
						if (user != null) {
							jsonMap.put("success", 1);
							jsonMap.put("uid", user[0]);
						} else {
							jsonMap.put("error", 1);
							jsonMap.put("error_msg", "Player not currently accepting game invitations");
						}
					} else {
						String[] user = dbHelper.storeTempUser(email);
						if (user != null) {
							// store user
							// return user info
							jsonMap.put("success", 1);
							jsonMap.put("uid", user[0]);
						} else {
							// failed to store
							jsonMap.put("error", 1);
							jsonMap.put("error_msg", "Error occured during temporary registration");
						}
					}
				} else {
					// invalid email
					jsonMap.put("error", 4);
					jsonMap.put("error_msg", "Please use a valid email address");
				}
			} catch(Exception e) {
				jsonMap.put("error", 4);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}

	/**
	 * Requires the current password: the same lookup as doLogin must succeed before updateAccount
	 * is called with the uid and the new password.
	 */
	public HashMap<String,Object> doUpdateAccount(String email, String password, String new_password) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("updateaccount");
		
		if (password != null && email != null && new_password != null) {
			try {
				String[] user = dbHelper.getUserByEmailAndPassword(email, password, true);
				if (user != null) {
					// update account
					if (dbHelper.updateAccount(user[0], new_password)) {
						// changed
						// send mail
						String username = user[1];
						String my_email = user[2];
						String body = MailText.makeChangedText(appName, username);
						String title = MailText.makeChangedTitle(appName);
						// The mail is sent only after updateAccount has reported success. A mail
						// exception therefore gives error 4 although the update call has already
						// succeeded.
						mailHandler.sendEmail(my_email, title, body);
						jsonMap.put("success", 1);
						jsonMap.put("uid", user[0]);
						
						HashMap<String,String>jsonUser = new HashMap<String,String>();
						// These fields come from the lookup made before the update, so they
						// describe the account as it was authenticated.
						jsonUser.put("name", user[1]);
						jsonUser.put("email", user[2]);
						jsonUser.put("created_at", user[3]);
						jsonUser.put("cookie_key", user[4]);
						
						jsonMap.put("user", jsonUser);
					} else {
						// failed
						jsonMap.put("error", 1);
						jsonMap.put("error_msg", "Account update failed.");
					}
						
				} else {
					// user not found
					jsonMap.put("error", 2);
					jsonMap.put("error_msg", "Login details invalid or not activated");
				}
			} catch (Exception e) {
				jsonMap.put("error", 4);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}
	
	public HashMap<String,Object> doDeleteAccount(String email, String password) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("deleteaccount");
		
		if (password != null && email != null) {
			try {
				// Passes false as the lookup's third flag, where login and update pass true. It
				// then hands the uid, the email and the password to deleteAccount.
				String[] user = dbHelper.getUserByEmailAndPassword(email, password, false);
				if (user != null) {
					// delete account
					if (dbHelper.deleteAccount(user[0], user[2], password)) {
						// changed
						jsonMap.put("success", 1);
					} else {
						// failed
						jsonMap.put("error", 1);
						jsonMap.put("error_msg", "Account delete failed.");
					}
				} else {
					// user not found
					jsonMap.put("error", 2);
					jsonMap.put("error_msg", "Login details invalid or not activated");
				}
			} catch (Exception e) {
				jsonMap.put("error", 4);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}
	
	/**
	 * Deletes by email once the token is accepted. The lookup uses an empty photo and false, and
	 * deleteAccount receives null where the password version passes the password. The response tag
	 * is "deleteaccount", the same as the password version.
	 */
	public HashMap<String,Object> doDeleteGoogleAccount(String email, String token) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("deleteaccount");
		
		IdToken.Payload payload = mJwtChecker.getPayload(email, token);
		if (payload == null) {
			jsonMap.put("error", 11);
			jsonMap.put("error_msg", "Could not authorize with server");
		} else {
			if (email != null) {
				try {
					String[] user = dbHelper.getGoogleUserByEmail(email,"",false);
					if (user != null) {
						// delete account
						if (dbHelper.deleteAccount(user[0], user[2], null)) {
							// changed
							jsonMap.put("success", 1);
						} else {
							// failed
							jsonMap.put("error", 1);
							jsonMap.put("error_msg", "Account delete failed.");
						}
					} else {
						// user not found
						jsonMap.put("error", 2);
						jsonMap.put("error_msg", "Login details invalid or not activated");
					}
				} catch (Exception e) {
					jsonMap.put("error", 4);
					jsonMap.put("error_msg", "Could not validate");
				}
			} else {
				// required post params are missing
				jsonMap.put("error", 3);
				jsonMap.put("error_msg", "Invalid form data sent");
			}
		}
		return jsonMap;
	}

	/**
	 * Looks up a reset token by email and mails it. Index 0 of the returned array is not read, and
	 * indexes 1 to 3 are taken as name, email and token. The token goes only into the mail, never
	 * into the JSON response.
	 */
	public HashMap<String,Object> doForgot(String email) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("forgotpassword");
		
		if (email != null) {
			try {
				String[] user = dbHelper.getTokenByEmail(email);
				if (user != null) {
					// set up email
					String username = user[1];
					String actual_email = user[2];
					String token = user[3];
					String body = MailText.makeResetText(appName, username, token);
					String title = MailText.makeResetTitle(appName);
					mailHandler.sendEmail(actual_email, title, body);
					// Success is set only once the mail call returns. Any failure in the lookup or
					// the mail gives error 4.
					jsonMap.put("success", 1);
				} else {
					// user not found
					jsonMap.put("error", 1);
					jsonMap.put("error_msg", "Username/email invalid");
				}
			} catch (Exception e) {
				jsonMap.put("error", 4);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}
	
	/**
	 * Completes a reset by passing the email, the new password and the mailed token to
	 * getUserByEmailAndToken. A non-null array is read with the same five-field layout as doLogin.
	 */
	public HashMap<String,Object> doResetPassword(String email, String password, String token) {
		HashMap<String,Object> jsonMap;
		jsonMap = getEmptyJsonMap("resetpassword");
		
		if (password != null && email != null && token != null) {
			try {
				String[] user = dbHelper.getUserByEmailAndToken(email, password, token);
				if (user != null) {
					// found user
					// send email
					String username = user[1];
					String my_email = user[2];
					String body = MailText.makeChangedText(appName, username);
					String title = MailText.makeChangedTitle(appName);
					// The confirmation mail is sent before the response fields are built. If it
					// throws, the outer catch reports error 5 and no user fields are returned.
					mailHandler.sendEmail(my_email, title, body);
					// return user info
					try {
						jsonMap.put("success", 1);
						jsonMap.put("uid", user[0]);
						HashMap<String,String>jsonUser = new HashMap<String,String>();
						jsonUser.put("name", user[1]);
						jsonUser.put("email", user[2]);
						jsonUser.put("created_at", user[3]);
						jsonUser.put("cookie_key", user[4]);
						
						jsonMap.put("user", jsonUser);
					} catch (Exception e) {
						jsonMap.put("error", 4);
						jsonMap.put("error_msg", "Could not validate");
					}
				} else {
					// user not found
					jsonMap.put("error", 2);
					jsonMap.put("error_msg", "User name or token not found");
				}
			} catch (Exception e) {
				jsonMap.put("error", 5);
				jsonMap.put("error_msg", "Could not validate");
			}
		} else {
			// required post params are missing
			jsonMap.put("error", 3);
			jsonMap.put("error_msg", "Invalid form data sent");
		}
		return jsonMap;
	}

	/**
	 * Reads the activation array as uid, email, name, password and salt. When a pending user
	 * exists for that email, its uid replaces the uid from the key before activatePendingUser is
	 * called.
	 */
	private void doActivate(HttpServletResponse response, String activationKey) throws IOException {
		if (activationKey == null) {
			try {
				String message = "Invalid activation code.";
				// An IOException from writing this page is caught and printed here, so it does not
				// reach doGet's fallback page.
				writeActivationMessage(response, message, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {

				String[] user = dbHelper.getUserByActivationKey(activationKey);
				if (user != null) {
					String uid = user[0];
					String email = user[1];
					String name = user[2];
					String pwd = user[3];
					String salt = user[4];
					
					// check temp_user
					String[] pending_user = dbHelper.getPendingUserByEmail(email);
					if (pending_user != null) {
						// activate & rename
						uid = pending_user[0];
						// This call passes flag 0 and an empty photo, where doGoogleRegister
						// passes 1 and the token's picture.
						boolean success = dbHelper.activatePendingUser(uid, email, name, pwd, salt, 0, "");
						if (success) {
							// activation succeeded
							// rename games
							dbHelper.renameGames(Integer.parseInt(uid), name);
							String message = "You have successfully activated your BelreRa account.";
							writeActivationMessage(response, message, true);
						} else {
							// user failed to activate
							String message = "Activation failed. Please try again. [1]";
							writeActivationMessage(response, message, false);
						}
					} else {
						// new activation: no pending registration ever
						if (dbHelper.activateNewUser(uid, email, name)) {
							// user stored
							String message = "You have successfully activated your BelreRa account.";
							writeActivationMessage(response, message, true);
						} else {
							// failed to store
							String message = "Activation failed. Please try again. [2]";
							writeActivationMessage(response, message, false);
						}
					}
				} else {
					String message = "Activation code not found or expired.";
					writeActivationMessage(response, message, false);
				}
			} catch (Exception e) {
				String message = "Activation failed. Please try again. [3]";
				writeActivationMessage(response, message, false);
			}
		}
	}

	/**
	 * Writes a small HTML page with the message inserted as is into the heading; every caller
	 * passes one of this class's fixed strings. The activated flag chooses between the
	 * return-to-app paragraph and the try-again paragraph.
	 */
	private void writeActivationMessage(HttpServletResponse response, String message, boolean activated) throws IOException {
		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<meta name='viewport' content='width=device-width' />");
		out.println("<html>");
		out.println("<head>");
		String title = "BelreRa Activation";
		out.println("<title>" + title + "</title>");
		out.println("</head>");
		out.println("<body bgcolor=\"white\">");
		out.println("<h1>" + message + "</h1><BR>");
		if (activated) {
			out.println("<p>Now return to the BelreRa app on your Android device, enter your login details and begin playing!<br></p>");
		} else {
			out.println("<p>The activation link may have expired.  Please try activating or registering again.<br></p>");
		}
		out.println("</body>");
		out.println("</html>");
	}

	/**
	 * Hook called first from init. The names it sets, such as appName, appear in every mail.
	 */
	protected abstract void setNames();

	/**
	 * Hook called from init after setNames, with the servlet context. This is where dbHelper and
	 * mailHandler are expected to be assigned, and a ServletException thrown here propagates out
	 * of init.
	 */
	protected abstract void getHelpers(ServletContext context) throws ServletException;

}
