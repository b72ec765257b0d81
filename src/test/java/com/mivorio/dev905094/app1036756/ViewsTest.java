/*
 * Robolectric tests of the app's own views and its Glide module. AspectRatioImageView is measured
 * inside a small view tree under three ariv_parentId settings. A screen's DetachingRecyclerView is
 * taken off its window and put back. Glide is built from the modules the manifest declares. setUp
 * gives each test a fresh service state and host, which the recycler test needs because it runs a
 * real screen with its services.
 */
package com.mivorio.dev905094.app1036756;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.mivorio.stubs.ScreenHost;
import com.mivorio.stubs.ServicePump;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The app's own views and its Glide module.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    @Before
    public void setUp() {
        ServicePump.reset();
        ScreenHost.prepareHost();
    }

    /**
     * A 200x100 drawable in an image view with 10 px padding, two levels below a 400x300
     * ancestor: both sides follow the drawable's 2:1 ratio, and an ariv_parentId ancestor caps the
     * width at ariv_widthRatio of its own.
     */
    @Test
    public void aspectRatioImageViewFollowsDrawableRatioAndAncestorCap() {
        // no ancestor named: the ratio fills the 380x280 room: 380x190 plus padding
        assertEquals("400x210", measure(null));
        // the ancestor (400 wide) caps the width at 0.5 * 400 - 20 = 180: 180x90 plus padding
        assertEquals("200x110", measure("@id/music_controls"));
        // no ancestor has the id: the search ends at the window's root, and nothing caps
        assertEquals("400x210", measure("@id/recycler"));
    }

    /**
     * Builds the ancestor (400x300, id music_controls) over a match_parent frame over the
     * wrap_content image, puts the tree in a window and measures it; the result is the image's
     * measured size as WIDTHxHEIGHT.
     */
    private static String measure(String parentId) {
        Context context = RuntimeEnvironment.getApplication();
        // Both sides may adjust. widthRatio 0.5 is the share of the named ancestor's width that
        // caps the image, and by the expected sizes it takes effect only when ariv_parentId is
        // set.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ariv_adjust, "width|height")
                .addAttribute(R.attr.ariv_widthRatio, "0.5")
                .addAttribute(R.attr.ariv_heightRatio, "1.0");
        if (parentId != null) {
            attrs.addAttribute(R.attr.ariv_parentId, parentId);
        }
        AspectRatioImageView image = new AspectRatioImageView(context, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        image.setImageDrawable(drawable);
        image.setPadding(10, 10, 10, 10);

        FrameLayout ancestor = new FrameLayout(context);
        // This id is what "@id/music_controls" finds, while "@id/recycler" matches no view in this
        // tree.
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // in a window, as in a layout: the root view's parent is not a View
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(ancestor, ancestor.getLayoutParams());
        // An exact 400x300 at the top reaches the wrap_content image as an at-most 400x300 limit
        // through the match_parent frame.
        ancestor.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return image.getMeasuredWidth() + "x" + image.getMeasuredHeight();
    }

    /**
     * The screens' recycler is a DetachingRecyclerView: taken off the window it lets go of the
     * adapter and its rows, and shows nothing when attached again.
     */
    @Test
    public void screenRecyclerDropsAdapterAndRowsWhenDetached() throws Exception {
        // setup brings the screen to resumed, and ServicePump.run then works off the service
        // starts this caused, after which the adapter holds its rows.
        ActivityController<Audio596935> screen = Robolectric.buildActivity(Audio596935.class).setup();
        ServicePump.run();
        Activity activity = screen.get();
        DetachingRecyclerView recycler = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter<?> adapter = recycler.getAdapter();
        assertTrue(adapter instanceof PlaylistAdapter);
        // A recycler adds row views only once it is measured and laid out; a height of 2000 px
        // leaves room for all four rows.
        layout(recycler);
        assertEquals(4, recycler.getChildCount());
        assertTrue(recycler.isAttachedToWindow());

        ViewGroup parent = (ViewGroup) recycler.getParent();
        int index = parent.indexOfChild(recycler);
        // Removing the view detaches it from the window, which is what makes the recycler let go
        // of its adapter.
        parent.removeView(recycler);
        assertNull(recycler.getAdapter());
        // No observers left means that the recycler unregistered itself, so the adapter keeps no
        // link back to it.
        assertFalse(adapter.hasObservers());
        assertEquals(0, recycler.getChildCount());

        parent.addView(recycler, index);
        layout(recycler);
        // Attaching again restores nothing: the adapter stays null and no rows appear.
        assertNull(recycler.getAdapter());
        assertEquals(0, recycler.getChildCount());
        // Ends the screen's lifecycle so that it does not outlive the test.
        screen.pause().stop().destroy();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    /** The manifest registers GlideConfiguration, and Glide.get builds Glide with its options. */
    @Test
    public void glideUsesGlideConfigurationFromManifest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the modules declared as meta-data in the manifest, the same list
        // Glide.get applies when it first builds Glide.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        Glide glide = Glide.get(context);
        // Glide 3 decodes as PREFER_RGB_565 unless a module says otherwise
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDecodeFormat is reached through reflection; given Glide 3's default, PREFER_ARGB_8888
        // here can only come from GlideConfiguration.
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }
}
