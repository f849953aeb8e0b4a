/*
 * Displays one remote image, loaded with Glide, in a ratio-sized dialog with a close button. The
 * cancel icon is hidden during setup. Its handler, which opens the store's subscription management
 * page through an ACTION_VIEW intent, runs only if the icon is made visible again.
 */
package sgt.o8app.ui.bank.sub

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.sgt.apk.R

class SubDescriptionDialog(
    ctx: Context,
    private val url: String
) : RatioDialog(ctx) {

    val ivContent by lazy { findViewById<ImageView>(R.id.iv_content) }
    val ivBack by lazy { findViewById<ImageView>(R.id.iv_back) }
    val ivCancel by lazy { findViewById<ImageView>(R.id.iv_cancel) }

    override fun onContentReady(bundle: Bundle?) {
        super.onContentReady(bundle)

        setCanceledOnTouchOutside(false)

        Glide.with(ivContent).load(url).into(ivContent)

        // Hidden with GONE, so its click listener below cannot fire while the icon stays hidden.
        ivCancel.visibility = View.GONE

        ivBack.setOnClickListener {
            onCloseClick()
        }

        ivCancel.setOnClickListener {
            onManageClick()
        }
    }

    private fun onCloseClick() {
        dismiss()
    }

    private fun onManageClick() {
        openSubscriptionsPage()
    }

    /**
     * Any installed app that handles this https address may open it, such as the store app or a
     * browser.
     */
    private fun openSubscriptionsPage() {
        val intentUrl = Uri.parse("https://play.google.com/store/account/subscriptions")

        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = intentUrl

        context.startActivity(intent)
    }

    override fun getRatio(): Ratio = Ratio(647, 764)

    override fun getWidthRatio(): Double = 0.9

    override fun getLayoutId(): Int = R.layout.dialog_sub_description
}
