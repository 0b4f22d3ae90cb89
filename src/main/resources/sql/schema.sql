-- Schema of each web app's database (appuser_sequence, dbowner_pinochle), read by ServerDBHelper.
-- Safe to load again over an existing database.

CREATE TABLE IF NOT EXISTS users (
  uid INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(50) NULL UNIQUE,               -- null while pending
  email VARCHAR(255) NOT NULL UNIQUE,
  encrypted_password CHAR(64) NULL,           -- hex SHA-256 of salt + password
  salt CHAR(32) NULL,
  cookie_key CHAR(64) NOT NULL,               -- the key the hubs accept from password accounts
  account_type INT NOT NULL DEFAULT 0,        -- 0 password, 1 Google, 2 the computer player
  status INT NOT NULL DEFAULT -1,             -- 1 active, -1 pending (invited, or Google without nickname)
  flag INT NOT NULL DEFAULT 0,                -- 0 usable, anything else barred
  converted INT NOT NULL DEFAULT 0,           -- 1 once a password account has signed in with Google
  admin INT NOT NULL DEFAULT 0,               -- 1 may use the admin hub
  photo_url VARCHAR(1024) NULL,
  rating INT NOT NULL DEFAULT 1500,
  games_played INT NOT NULL DEFAULT 0,
  wins INT NOT NULL DEFAULT 0,
  reset_token VARCHAR(16) NULL,
  reset_at DATETIME NULL,
  created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Registrations waiting for their activation link.
CREATE TABLE IF NOT EXISTS activations (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(50) NOT NULL,
  email VARCHAR(255) NOT NULL,
  encrypted_password CHAR(64) NOT NULL,
  salt CHAR(32) NOT NULL,
  activation_key CHAR(40) NOT NULL UNIQUE,
  created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- Games, each stored whole as a serialized blob.
CREATE TABLE IF NOT EXISTS games (
  game_id INT AUTO_INCREMENT PRIMARY KEY,
  owner_id INT NOT NULL,
  status VARCHAR(16) NOT NULL,
  game_blob MEDIUMBLOB NULL,
  updated_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS game_players (
  game_id INT NOT NULL,
  player_id INT NOT NULL,
  chat_status INT NOT NULL DEFAULT 1,
  PRIMARY KEY (game_id, player_id),
  KEY (player_id)
);

CREATE TABLE IF NOT EXISTS chats (
  chat_id INT AUTO_INCREMENT PRIMARY KEY,
  game_id INT NOT NULL,
  sender_id INT NOT NULL,
  sender_name VARCHAR(50) NULL,
  chat_text VARCHAR(1000) NOT NULL,
  created_at DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY (game_id)
);

INSERT IGNORE INTO users (name, email, cookie_key, account_type, status)
  VALUES ('Computer', 'computer@localhost', '', 2, 1);
