/*
 * Runs as a test so that Robolectric can host the activity. It shoots the name screen from a
 * launch with no name, relaunches as Alice, lets Bob's greeting arrive and shoots the lounge. The
 * server stops in finally even when a step fails.
 */
package com.quamera.offlinemessenger

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Starts the PHP stand-in of the server, launches
 * MainActivity with the Nearby stand-in (a second device, Bob, nearby) and saves a PNG of each
 * screen it reaches under target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    private fun screenshot(name: String) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Native graphics mode makes this draw real pixels into the bitmap.
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.absolutePath}")
    }

    @Test
    fun start() {
        val server = StubServer()
        server.start(::await)
        try {
            networkHasInternet(context)
            val bob = peer("Bob")
            launch(name = null)
            screenshot("1-name")
            launch("Alice")
            bob.nearby.broadcastMessage("hello", "Hi Alice, Bob here")
            idle()
            screenshot("2-lounge")
        } finally {
            server.stop()
        }
    }
}
