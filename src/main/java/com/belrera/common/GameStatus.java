/*
 * Lifecycle states a game can be in, from PENDING through ARCHIVED.
 */
package com.belrera.common;

/**
 * Game status
 */
public enum GameStatus {
	PENDING, ACTIVE, CANCELED, FINISHED, ARCHIVED};
