package com.briledor.android.store

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.store.updateitem.AppUpdateItemView
import com.briledor.android.library.components.toolbar.ToolbarItemView
import com.briledor.android.store.internal.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The app's start on this machine, where Robolectric is the Android host (see README). It does the
 * host's part only: it gives the device an older version of one store app, starts the app from its
 * manifest as a phone or a tablet (-Dstart.device=tablet), connects the bound service the way
 * Android would, lets the list load from the store set by -Dstore.url and prints what the screen
 * shows. With -Drobolectric.graphicsMode=NATIVE (x86_64) it also saves a picture of the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StoreStart {

    @Test
    fun start() {
        if (System.getProperty("start.device") == "tablet") RuntimeEnvironment.setQualifiers("+sw800dp-w1280dp-h800dp-land")
        StoreTestSupport.installPackage("com.briledor.android.email", 2, "2.0")
        StoreTestSupport.connectService()

        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.updatesListAppRecyclerView)
        val placeholder = activity.findViewById<View>(R.id.placeholderListAppLoadingErrorView)
        runCatching { StoreTestSupport.waitUntil(15_000) { (list.adapter?.itemCount ?: 0) > 1 || placeholder.visibility != View.VISIBLE || texts(placeholder).none { it.startsWith("Searching") } } }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        activity.window.decorView.run { measure(exactly(width.takeIf { it > 0 } ?: 1280), exactly(height.takeIf { it > 0 } ?: 800)); layout(0, 0, measuredWidth, measuredHeight) }
        // Glide delivers the remote icons on the main looper once the cards have their size.
        val cards = (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<AppUpdateItemView>()
            .filter { !it.model?.appApi?.icon.isNullOrEmpty() }
        runCatching { StoreTestSupport.waitUntil(10_000) { cards.all { it.findViewById<ImageView>(R.id.iconAppItemImageView).drawable != null } } }

        println("== ${System.getProperty("start.device") ?: "phone"}: ${RuntimeEnvironment.getQualifiers()}")
        println("toolbar: " + texts(activity.findViewById(R.id.topBarListAppBriledorToolbarView)).joinToString(" | "))
        if (placeholder.visibility == View.VISIBLE) println("placeholder: " + texts(placeholder).joinToString(" | "))
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            val holder = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(position))
            list.adapter!!.bindViewHolder(holder, position)
            val card = holder.itemView
            if (card is AppUpdateItemView) {
                val action = card.findViewById<ToolbarItemView>(R.id.updateAppItemToolbarItemView).item?.label
                println("card: " + listOf(R.id.labelAppItemTextView, R.id.versionAppItemTextView, R.id.statusAppItemTextView)
                    .joinToString(" | ") { card.findViewById<TextView>(it).text } + " | action: $action")
            } else if (texts(card).isNotEmpty()) println("header: " + texts(card).joinToString(" | "))
        }
        savePicture(activity.window.decorView)
    }

    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun savePicture(root: View) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/store-${System.getProperty("start.device") ?: "phone"}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: ${file.absolutePath}")
    }
}
