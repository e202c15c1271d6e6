/*
 * Tests RotationLayout's measuring, touch mapping, drawing, menu handling and rotation reports
 * under Robolectric. Each test starts from a fresh activity and a layout holding one plain child.
 * layOut applies a rotation and then runs a full 300x200 measure and layout pass, so the
 * assertions read results for that rotation.
 */
package com.evvivo.tools.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotationLayoutTest {

	private Activity activity;
	private RotationLayout layout;
	private View child;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new RotationLayout(activity);
		child = new View(activity);
		layout.addView(child);
	}

	private void layOut(int rotation) {
		layout.setRotation(rotation);
		layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 300, 200);
	}

	@Test
	public void measuresTurnedChildrenWithSwappedSides() {
		layOut(Surface.ROTATION_90);
		// A quarter turn measures the child 200x300, with the sides swapped; a half turn keeps it
		// 300 wide.
		assertEquals(200, child.getMeasuredWidth());
		assertEquals(300, child.getMeasuredHeight());
		layOut(Surface.ROTATION_180);
		assertEquals(300, child.getMeasuredWidth());
	}

	@Test
	public void transformsTouchesAndBack() {
		// A touch at (10, 20) in the 300x200 layout maps to (y, 300 − x) = (20, 290) for
		// ROTATION_90, to (300 − x, 200 − y) = (290, 180) for ROTATION_180, and to (200 − y, x) =
		// (180, 10) for ROTATION_270.
		int[][] expected = { { Surface.ROTATION_90, 20, 290 }, { Surface.ROTATION_180, 290, 180 }, { Surface.ROTATION_270, 180, 10 } };
		for (int[] rotation : expected) {
			layOut(rotation[0]);
			MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0);
			MotionEvent turned = layout.transformEvent(event);
			assertEquals(rotation[1], turned.getX(), 0.01f);
			assertEquals(rotation[2], turned.getY(), 0.01f);
			// The reverse transform changes the event in place, restoring (10, 20).
			layout.reverseTransformEvent(turned);
			assertEquals(10, turned.getX(), 0.01f);
			assertEquals(20, turned.getY(), 0.01f);
		}
	}

	@Test
	public void drawsTurned() {
		child.setLayoutParams(new FrameLayout.LayoutParams(100, 50));
		child.setBackgroundColor(Color.RED);
		layOut(Surface.ROTATION_180);
		Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(bitmap));
		// The half turn moves the red 100x50 child into the bottom-right corner and leaves the
		// top-left transparent.
		assertEquals(Color.RED, bitmap.getPixel(290, 190));
		assertEquals(0, bitmap.getPixel(10, 10));
	}

	@Test
	public void showsTheMenuAndReportsRotations() {
		layout.setMenuView(new TextView(activity), activity);
		assertTrue(layout.isMenuVisible());
		// The menu view becomes a second child.
		assertEquals(2, layout.getChildCount());
		layout.hideMenu();
		assertFalse(layout.isMenuVisible());
		assertEquals(1, layout.getChildCount());

		List<Integer> rotations = new ArrayList<Integer>();
		layout.addRotationListener(rotations::add);
		layout.setRotation(Surface.ROTATION_270);
		layout.setRotation(Surface.ROTATION_270);
		// without autorotate the device's axis doesn't turn the layout
		layout.onAxisChanged(Surface.ROTATION_90);
		// Only one 270 is reported: setting the same rotation again is not reported, and the axis
		// change is ignored.
		assertEquals(List.of(Surface.ROTATION_270), rotations);
	}
}
