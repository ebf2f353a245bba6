/*
 * Defines five tab constants in declaration order, from Home to Me.
 */
package com.calbeto.gifts

enum class Tab { Home, Gifts, Wallet, Goals, Me }
