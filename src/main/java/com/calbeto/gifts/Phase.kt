/*
 * Stages of the app session: starting up, logged out, logged in.
 */
package com.calbeto.gifts

enum class Phase { Starting, LoggedOut, LoggedIn }
