/*
 * An ImageView that always measures its height exactly from the width it is given, so 640 wide
 * gives 360 tall, whatever height the parent asks for.
 */
package local.questlink.player

import android.app.Activity
import android.widget.ImageView

internal class CoverImageView(activity: Activity) : ImageView(activity) {
    // Height follows the width at a 16:9 ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) * 9 / 16,
                MeasureSpec.EXACTLY)
        )
    }
}
