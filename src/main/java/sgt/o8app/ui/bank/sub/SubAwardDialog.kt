/*
 * Shows a list of awards in a ratio-sized dialog, with the background image and buy button chosen
 * by whether the period is the current or next one. All wiring happens in onContentReady, after
 * RatioDialog has set the content view, so the lazy view lookups resolve against inflated views.
 * These properties must not be read before onCreate.
 */
package sgt.o8app.ui.bank.sub

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sgt.apk.R

class SubAwardDialog(
    context: Context,
    dataList: List<SubAward>,
    private val prompt: String,
    private val period: Period
) : RatioDialog(context) {

    val rvSubAward by lazy { findViewById<RecyclerView>(R.id.rv_info_award) }
    val ivSubBuy by lazy { findViewById<ImageView>(R.id.iv_sub_buy) }
    val mIvBack by lazy { findViewById<ImageView>(R.id.iv_back) }
    val tvPrompt by lazy { findViewById<TextView>(R.id.tv_prompt) }
    val ivBg by lazy { findViewById<ImageView>(R.id.iv_award_bg) }

    private val awards = dataList

    enum class Period {
        THIS,
        NEXT
    }

    override fun onContentReady(bundle: Bundle?) {
        super.onContentReady(bundle)

        // Taps outside the dialog do not close it; the back arrow calls dismiss.
        setCanceledOnTouchOutside(false)

        // THIS shows the buy button and the current-award background; NEXT removes the button
        // entirely with GONE.
        when (this.period) {
            Period.THIS -> {
                ivBg.setImageResource(R.drawable.sub_current_award_bg)
                ivSubBuy.visibility = View.VISIBLE
            }
            Period.NEXT -> {
                ivBg.setImageResource(R.drawable.sub_next_award_bg)
                ivSubBuy.visibility = View.GONE
            }
        }

        tvPrompt.text = this.prompt

        rvSubAward.layoutManager = LinearLayoutManager(context)
        // The adapter copies the awards list at this point.
        rvSubAward.adapter = SubAwardAdapter(awards)

        mIvBack.setOnClickListener {
            onBackClick()
        }

        ivSubBuy.setOnClickListener {
            onBuyClick()
        }
    }

    private fun onBackClick() {
        dismiss()
    }

    private fun onBuyClick() {

    }

    /**
     * 647 wide by 764 tall; on a 1080px display at a 0.9 width share this gives a 972 by 1147
     * pixel window.
     */
    override fun getRatio(): Ratio = Ratio(647, 608+156)

    override fun getWidthRatio(): Double = 0.9

    @LayoutRes
    override fun getLayoutId(): Int = R.layout.dialog_subcription_award
}
