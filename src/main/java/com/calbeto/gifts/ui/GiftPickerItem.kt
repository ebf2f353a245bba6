/*
 * Draws one row of the gift picker for the gift at a given index in items, showing its image, name
 * and price. Tapping the row passes that gift's id to onPick. Content is an extension on
 * LazyItemScope, so it is called from inside a lazy list's item block.
 */
package com.calbeto.gifts.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calbeto.gifts.Gift
import com.calbeto.gifts.Money

/** A row in the gift picker list. */
class GiftPickerItem(private val items: List<Gift>, private val onPick: (Long) -> Unit) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val g = items[index]
        // Clip comes before clickable so the tap ripple stays inside the rounded corners. Padding
        // comes after clickable so the padded margin can also be tapped.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .clickable { onPick(g.id) }
                    .padding(8.dp),
        ) {
            GiftImage(g.img, Modifier.size(50.dp).clip(RoundedCornerShape(12.dp)), 22.sp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the 50dp image and the
            // 12dp spacer.
            Column(Modifier.weight(1f)) {
                // A long name wraps to at most two lines and then ends in an ellipsis.
                Text(g.name, style = Type.body, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(Money.rupees(g.priceP), style = Type.soft)
            }
        }
    }
}
