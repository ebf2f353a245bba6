/*
 * Defines a Compose Shape that draws a rounded rectangle and subtracts two circles centred on its
 * left and right edges, giving a ticket-like outline. The outline is rebuilt from the current size
 * and density whenever Compose requests it, with the Dp settings converted to pixels first.
 */
package com.calbeto.gifts.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

/**
 * Rounded card with two circular notches cut into the left and right edges,
 * centred [notchFromBottom] above the bottom edge.
 */
class TicketShape(
    private val corner: Dp,
    private val notchRadius: Dp,
    private val notchFromBottom: Dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val r = with(density) { corner.toPx() }
        val nr = with(density) { notchRadius.toPx() }
        // The notch centre is measured up from the bottom edge; for example, a height of 200px
        // with notchFromBottom of 48dp at density 1 gives notchY = 152px.
        val notchY = size.height - with(density) { notchFromBottom.toPx() }
        val path = Path().apply {
            addRoundRect(RoundRect(0f, 0f, size.width, size.height, CornerRadius(r, r)))
        }
        // Build the outline, then subtract two circles (notches at left/right).
        val notches = Path().apply {
            // The centre sits exactly on x = 0, so only the right half of this circle overlaps the
            // card and is cut away.
            addOval(
                Rect(
                    Offset(-nr, notchY - nr),
                    Size(2 * nr, 2 * nr)
                )
            )
            // Mirrors the left notch, centred on x = width, so its left half bites into the right
            // edge.
            addOval(
                Rect(
                    Offset(size.width - nr, notchY - nr),
                    Size(2 * nr, 2 * nr)
                )
            )
        }
        // Difference keeps only the card area outside both circles, and the result is returned as
        // a Generic outline because it is no longer a plain rounded rectangle.
        return Outline.Generic(Path.combine(PathOperation.Difference, path, notches))
    }
}
