package com.calbeto.gifts

// -------- UI state --------

enum class Phase { Starting, LoggedOut, LoggedIn }
