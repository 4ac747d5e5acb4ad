/*
 * Runs the whole app in a single Robolectric method. start builds the host and service, launches
 * whatever activity the launcher intent names, plays the first song and then walks every page. For
 * each page, settle gives background loading time, texts collects the visible text depth-first,
 * and screen lays the window out and draws it to a PNG. Commands are delivered and background work
 * finished before the songs list is read, so that its first row exists to be clicked.
 */
package com.norsanor.player.free.download;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric: the README's start command. Not a test (surefire's default
 * includes leave it out). It does the host's part only (AppHost: a few short songs in the MediaStore
 * stand-in, their media info, the storage permission, the service), launches the app by its launcher
 * intent and, as a user would, plays the first song of the songs page. Then it prints what each page
 * shows and saves a PNG of each in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        host.addSong("Morning Tone", "The Examples", "Generated", 2000);
        host.addSong("Evening Tone", "The Examples", "Generated", 3000);
        host.addSong("Night Tone", "Sine Wave", "Samples", 4000);
        host.startService();

        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        System.out.println("Launcher intent: " + launch);
        // The class named by the launcher intent is loaded by name and built with that intent; the
        // cast below expects a MusicActivity and throws for anything else.
        Activity launched = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        MusicActivity activity = (MusicActivity) launched;
        host.deliverCommands();
        // The library scan runs in the background.
        host.finishBackgroundWork();

        // The songs page is found by its fragment's index in pages, so a change in page order does
        // not break the run.
        activity.viewPager.setCurrentItem(Arrays.asList(activity.pages).indexOf(activity.songsFragment), false);
        settle(host);
        RecyclerView songs = activity.songsFragment.recyclerView;
        // findViewHolderForAdapterPosition gives null until the list has been laid out, which is
        // why settle runs first.
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.deliverCommands();

        File dir = new File("target/screens");
        dir.mkdirs();
        // Every page is selected and settled before it is read, so its view holds the current
        // song's state when printed and drawn.
        for (int page = 0; page < activity.pages.length; page++) {
            activity.viewPager.setCurrentItem(page, false);
            settle(host);
            System.out.println("== Page " + page + ": " + activity.pagerAdapter.getPageTitle(page));
            StringBuilder shown = new StringBuilder();
            texts(activity.pages[page].getView(), shown);
            System.out.print(shown);
            File png = new File(dir, "page-" + page + ".png");
            screen(activity, png);
            System.out.println("   (screen: " + png.getPath() + ")");
        }
    }

    /** Lets the art loading finish and the main thread catch up. */
    private static void settle(AppHost host) throws InterruptedException {
        // The test thread sleeps in real time because the art loading does not run on the main
        // looper that host.idle drives.
        Thread.sleep(100);
        host.idle();
    }

    private static void texts(View v, StringBuilder out) {
        // Null covers a page whose view was never created; an invisible or gone view is skipped
        // together with all its children.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append("   ").append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** Lays the window out at the phone's size and draws it into a PNG. */
    private static void screen(Activity activity, File png) throws Exception {
        DisplayMetrics m = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        // With w360dp-h640dp-xhdpi the density is 2, so the decor view is measured exactly at 720
        // by 1280 pixels.
        decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, m.widthPixels, m.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, is what makes draw() put real pixels into the
        // bitmap.
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
