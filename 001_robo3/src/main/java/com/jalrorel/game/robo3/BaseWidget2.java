/*
 * Builds a form item from an optional caption and one content view, stacked in a vertical
 * LinearLayout. The caption TextView is child 0 only while text is set, so setContent,
 * getLabelText and setAlignment first check whether child 0 is the label. Subclasses put their
 * view in through setContent and reach the layout through getContainer. setText throws while the
 * owner is a ModalScreen. resolveStore and getStore share one static value: getStore returns
 * whatever resolveStore last recorded under a non-null key.
 */
package com.jalrorel.game.robo3;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

public abstract class BaseWidget2 {

	private LinearLayout container = new LinearLayout(AppCtrl.activity);
	private TextView label = new TextView(AppCtrl.activity);
	private int align = 0, gravity = 0;
	protected Screen2 owner = null;
	protected MenuCommand store = null;
	private static Object sharedValue = null;

	public static final LicenseGate emptyItem = new LicenseGate("", "", 1, 0);

	public static final InputField defaultField = new InputField("1", "", 1, 0);

	/**
	 * A non-null argument clears store before the caption text is returned; a null argument leaves
	 * store as it is.
	 */
	public String resolveText(Object param) {
		if (param != null) {
			store = null;
		}
		return getLabelText();
	}

	public static InputStream passThrough(InputStream input) {
		return input;
	}

	/**
	 * Tries the patterns from index onward and returns true at the first one that str fully
	 * matches. A malformed pattern is printed and skipped, and other exceptions are ignored. A
	 * null array, or an index past the end, gives false.
	 */
	protected static boolean matchesAny(int index, String str, String[] pattern) {
		boolean matched = false;
		if (pattern != null) {
			for (int i = index; i < pattern.length; ++i) {
				try {
					if (str.matches(pattern[i])) {
						matched = true;
						break;
					}
				} catch (PatternSyntaxException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
		}
		return matched;
	}

	/**
	 * A null key returns a new empty Properties and leaves the shared value unchanged. Any other
	 * key records value for getStore and also returns it.
	 */
	protected static Object resolveStore(String key, Object value) {
		Object result;
		if (key == null) {
			result = new Properties();
		} else {
			sharedValue = value;
			result = value;
		}
		return result;
	}

	/**
	 * A non-null key casts the shared value, so it returns null if nothing was recorded and throws
	 * ClassCastException if the value is not a Hashtable.
	 */
	protected static Hashtable getStore(String key) {
		return (key == null) ? new Properties() : (Hashtable) sharedValue;
	}

	/**
	 * The container is tagged with this widget, so code that holds only the view can get back to
	 * it. The last call applies the default alignment 0 to any TextView children.
	 */
	protected BaseWidget2() {
		new Vector();
		container.setTag(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.TOP);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		setAlignment(align);
	}

	protected final View getContainer() {
		return container;
	}

	/**
	 * Returns null whenever the caption is detached, because setText(null) removes the label from
	 * child 0.
	 */
	public final String getLabelText() {
		return container.getChildAt(0) == label ? label.getText().toString() : null;
	}

	/**
	 * A null key returns store itself. Any other key delegates to store, and that throws
	 * NullPointerException while store is null.
	 */
	protected final Object lookup(Object key) {
		return key == null ? store : store.lookup(key);
	}

	protected final Object resolve(Object value) {
		return value == null ? store : store.store(value);
	}

	/**
	 * Both horizontal bits centre horizontally, and both vertical bits centre vertically. Only
	 * TextView children that exist now are updated.
	 */
	public void setAlignment(int align) {
		this.align = align;
		// horizontal align
		gravity = 0;
		// Example: align 0x12 gives RIGHT | TOP; align 0 leaves gravity 0.
		if ((align & 3) == 1) {
			gravity |= Gravity.LEFT;
		} else if ((align & 3) == 2) {
			gravity |= Gravity.RIGHT;
		} else if ((align & 3) != 0) {
			gravity |= Gravity.CENTER_HORIZONTAL;
		}
		// vertical align
		if ((align & 0x30) == 0x10) {
			gravity |= Gravity.TOP;
		} else if ((align & 0x30) == 0x20) {
			gravity |= Gravity.BOTTOM;
		} else if ((align & 0x30) != 0) {
			gravity |= Gravity.CENTER_VERTICAL;
		}
		for (int i = 0, n = container.getChildCount(); i < n; ++i) {
			View view = container.getChildAt(i);
			if (view != null && view instanceof TextView) {
				((TextView)view).setGravity(gravity);
			}
		}
	}

	/**
	 * Content always goes directly after the caption, if one is shown. With a caption, index is 1,
	 * so a two-child container loses child 1 and gets newContent there. Passing the view already
	 * in place changes nothing.
	 */
	protected final void setContent(View newContent) {
		int index = container.getChildAt(0) == label ? 1 : 0;

		if (container.getChildCount() == index + 1) {
			// check previous content
			if (container.getChildAt(index) != newContent) {
				// remove old one
				container.removeViewAt(index);
			} else {
				return;
			}
		}

		// add new content
		container.addView(newContent, index);
	}

	/**
	 * The label is attached at index 0 for non-null text and removed for null, so the content
	 * index used by setContent moves with it.
	 */
	public void setText(String newText) {
		if (this.owner != null) {
			if (owner instanceof ModalScreen) {
				throw new IllegalStateException();
			}
		}

		label.setText(newText);

		if (newText == null && container.getChildAt(0) == label) {
			// remove
			container.removeViewAt(0);
		} else if (newText != null && container.getChildAt(0) != label) {
			// add
			container.addView(label, 0);
		}
	}

	public String refreshText() {
		store = null;
		return getLabelText();
	}

	/**
	 * Hands this widget to the owner's item listener; does nothing without an owner or a listener.
	 */
	public final void notifyListener() {
		if (owner != null && owner.itemListener != null) {
			owner.itemListener.itemStateChanged(this);
		}
	}

	/**
	 * Returns eight 1 bytes when text.equals accepts the label's current text, otherwise eight 0
	 * bytes. A null text throws NullPointerException.
	 */
	protected byte[] getKeyBytes(String text) {
		byte[] result;
		if (!text.equals(label.getText())) {
			result = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		} else {
			result = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1 };
		}
		return result;
	}

	/**
	 * Subtraction binds tighter than ^, so this is (a - b) ^ 250; for example a = 5 and b = 3 give
	 * 2 ^ 250 = 248.
	 */
	protected int xorDiff(byte a, byte b) {
		return a - b ^ 250;
	}

}
