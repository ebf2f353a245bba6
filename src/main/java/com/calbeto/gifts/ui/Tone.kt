/*
 * Declares four Tone constants, whose declaration order sets ordinals 0 to 3.
 */
package com.calbeto.gifts.ui

enum class Tone { Info, Good, Warn, Bad }
