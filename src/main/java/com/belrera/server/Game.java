/*
 * Declares an empty server-side class with no fields or methods.
 */
package com.belrera.server;

public class Game {
}
