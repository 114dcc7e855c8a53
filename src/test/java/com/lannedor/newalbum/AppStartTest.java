/*
 * Launches the app through its launcher intent and prints the toolbar title and the texts of the
 * track list and the player bar. It saves a drawing of the whole window and then checks the title,
 * a track name and the idle player text. The drawing needs the native graphics mode set on the
 * class.
 */
package com.lannedor.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The README's start: launches the app as a person would, prints what the screen shows and
 * draws it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startShowsThePlaylist() throws Exception {
        // A new host resets static state and starts the media host before anything is launched.
        AppHost host = new AppHost();
        Audio548142 screen = host.launch().get();
        View decor = screen.getWindow().getDecorView();
        // Reads the whole window, so texts from the toolbar, list and player bar are all searched.
        List<String> texts = AppHost.texts(decor);
        System.out.println("== The screen shows ==");
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        System.out.println("Tracks: " + AppHost.texts(screen.findViewById(R.id.recycler)));
        System.out.println("Player bar: " + AppHost.texts(screen.findViewById(R.id.music_controls)));
        // The decor view has been laid out by launch, so its width and height are the window's.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create folders, so the target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("New Album", screen.getSupportActionBar().getTitle());
        assertTrue(texts.contains("First Album Track"));
        // The no_track text shows that nothing is playing right after launch.
        assertTrue(texts.contains(screen.getString(R.string.no_track)));
    }
}
