package uk.org.galrivio.media;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.org.galrivio.player.ImageBounds;
import uk.org.galrivio.player.Player;

/**
 * Internal Options for media
 */
public class MediaOptions {
	private Hashtable<String, String> values;
	private final String typeName = "MediaOption";

	/**
	 * Create a new instance of the MediaOptions object
	 */
	public MediaOptions() {
		// Create a new values table for this
		this.values = new Hashtable<String, String>();
	}

	/**
	 * Build a new MediaOptions object from a list of Nodes
	 */
	public static MediaOptions fromNodes(final NodeList mediaOptions, final NodeList mediaRaws) {
		final MediaOptions options = new MediaOptions();

		// Pull out the options
		for (int i = 0; i < mediaOptions.getLength(); i++) {
			Node node = mediaOptions.item(i);
			if (node instanceof Element) {
				Element e = (Element) node;
				options.put(e.getTagName(), e.getTextContent());
			}
		}

		// Pull out the raw values
		for (int i = 0; i < mediaRaws.getLength(); i++) {
			// Get the options node and convert it to an Element
			Node node = mediaRaws.item(i);

			// which is it?
			if (node instanceof Element) {
				// Its an element
				Element e = (Element) node;
				options.put(e.getTagName(), e.getTextContent());
			}
		}

		return options;
	}

	/**
	 * Build options based on the Region Nodes
	 */
	public static MediaOptions fromRegionNodes(final NodeList regionNodes) {
		final MediaOptions options = new MediaOptions();

		for (int i = 0; i < regionNodes.getLength(); i++) {
			NodeList nodes = regionNodes.item(i).getChildNodes();

			// Loop through all of the child nodes.
			for (int j = 0; j < nodes.getLength(); j++) {
				Node node = nodes.item(j);
				if (node instanceof Element) {
					Element e = (Element) node;
					if (e.getParentNode().getParentNode().getNodeName().equals("region")) {
						// Only take options that sit directly under the region
						options.put(e.getTagName(), e.getTextContent());
					}
				}
			}
		}

		return options;
	}

	/**
	 * Parse all audio nodes and return a list of MediaOptions
	 */
	public static ArrayList<MediaOptions> parseAudio(final NodeList mediaRaws) {
		final ArrayList<MediaOptions> audioOptions = new ArrayList<MediaOptions>();

		if (mediaRaws.getLength() > 0) {
			NodeList audioRaws = mediaRaws.item(0).getChildNodes();

			for (int i = 0; i < audioRaws.getLength(); i++) {
				Node node = audioRaws.item(i);

				if (node instanceof Element) {
					Element e = (Element) node;

					MediaOptions options = new MediaOptions();
					options.put("duration", "0");
					options.put("loop", e.getAttribute("loop"));
					options.put("volume", e.getAttribute("volume"));
					options.put("uri", e.getTextContent());

					audioOptions.add(options);
				}
			}
		}

		return audioOptions;
	}

	/**
	 * Put and replace a value for a given key
	 */
	public void put(final String key, String value) {
		if (this.values.get(key) != null) {
			this.values.remove(key);
		}
		this.values.put(key, value);
	}

	/**
	 * Get a value from this set of options with the given key
	 */
	public String get(final String key) {
		return this.values.get(key);
	}

	/**
	 * Get a value or return the supplied default
	 */
	public String getOrDefault(final String key, final String defaultValue) {
		// Get the value for the key supplied
		String value = this.values.get(key);

		// If the value is null or empty, set it to the defaultValue
		if (Strings.isNullOrEmpty(value))
			value = defaultValue;

		return value;
	}

	/**
	 * Get an integer value for this key or return the supplied default
	 */
	public int getInt(final String key, final int defaultValue) {
		// Get the value for the key supplied
		String value = this.values.get(key);

		// By default, the value will come back null (since there is no defaultValue provided)
		if (!Strings.isNullOrEmpty(value)) {
			// If it isn't null, then attempt to parse it and return it
			try {
				return Integer.parseInt(value);
			}
			catch (NumberFormatException ex) { }
		}

		// and return the default value
		return defaultValue;
	}

	/**
	 * Get a float for this key with the default specified
	 */
	public float getFloat(final String key, final float defaultValue) {
		// Get the value for the key supplied
		String value = this.values.get(key);

		// By default, the value will come back null (since there is no defaultValue provided)
		if (!Strings.isNullOrEmpty(value)) {
			// If it isn't null, then attempt to parse it and return it
			try {
				return Float.parseFloat(value);
			}
			catch (NumberFormatException ex) { }
		}

		// and return the default value
		return defaultValue;
	}

	public void clear() {
		this.values.clear();
		this.values = null;
	}

	/**
	 * Returns a boolean indicating whether the media item has
	 * a transition of the specified type
	 */
	public boolean isTransition(final String key) {
		String transition = this.getOrDefault(key, "");

		return (transition.equalsIgnoreCase("fadeout")
				|| transition.equalsIgnoreCase("fadein")
				|| transition.equalsIgnoreCase("fly"));
	}

	/**
	 * This method returns a constructed AnimatorSet object for use with an object
	 * using the supplied information (knownBounds, view, originalBounds).
	 * @param knownBounds the bounds to use with a view when the view has not been set to its container.
	 * @param property Usually transIn | transOut
	 * @param propertyDuration Usually transInDuration | transOutDuration
	 * @param propertyDirection Usually transInDirection | transOutDirection
	 * @return An AnimatorSet with the animations to play
	 * @throws Exception if the animation is not known
	 */
	public AnimatorSet buildAnimator(Player player, ImageBounds knownBounds, final View view, final ImageBounds originalBounds, final String property, final String propertyDuration, final String propertyDirection) throws Exception {
		// Simpler reference to the animation
		String animation = this.getOrDefault(property, null);

		// Probe for the height/width of the view object
		int w = (originalBounds == null) ? view.getWidth() : originalBounds.getWidth();
		int h = (originalBounds == null) ? view.getHeight() : originalBounds.getHeight();
		int l = (originalBounds == null) ? (int)view.getX() : originalBounds.left;
		int t = (originalBounds == null) ? (int)view.getY() : originalBounds.top;

		// Some settings depending on the animation type
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
		layoutParams.leftMargin = l;
		layoutParams.topMargin = t;

		// all the animations we are building
		AnimatorSet animatorSet = new AnimatorSet();

		// the duration
		animatorSet.setDuration(this.getInt(propertyDuration, 2000));

		// Animate
		if (animation.equalsIgnoreCase("fadeout")) {
			// Fade the View transparent
			animatorSet.playTogether(
					ObjectAnimator.ofFloat(view, "alpha", 0f)
			);

		} else if (animation.equalsIgnoreCase("fadein")) {
			// Fade the View in.
			animatorSet.playTogether(
					ObjectAnimator.ofFloat(view, "alpha", 1f)
			);

			if (property.equals("transIn")) {
				// set the view to transparent at the start
				view.setAlpha(0);
			}
		} else if (animation.equalsIgnoreCase("fly")) {

			// Default from East
			String from = this.getOrDefault(propertyDirection, "E");

			// Import transitions will be relative to the size of the original view (actually, its bounds)
			if (property.equals("transIn")) {
				// Animate from relative to the size of the view
				if (from.equalsIgnoreCase("N")) {
					// Animate from North
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "y", knownBounds.getHeight() + 10, t)
					);
				} else if (from.equalsIgnoreCase("S")) {
					// Animate from South
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "y", (-10 - knownBounds.getHeight()), t)
					);
				} else if (from.equalsIgnoreCase("W")) {
					// Animate from West
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "x", knownBounds.getWidth() + 10, l)
					);
				} else {
					// Animate from East
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "x", (-10 - knownBounds.getWidth()), l)
					);
				}
			} else {
				// Animate off the parent layout container
				if (from.equalsIgnoreCase("N")) {
					// Animate off to the North
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "y", -10 - knownBounds.getHeight())
					);
				} else if (from.equalsIgnoreCase("S")) {
					// Animate off to the South
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "y", knownBounds.getHeight() + 10)
					);
				} else if (from.equalsIgnoreCase("W")) {
					// Animate off to the West
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "x", -10 - knownBounds.getWidth())
					);
				} else {
					// Animate off to the East
					animatorSet.playTogether(
							ObjectAnimator.ofFloat(view, "x", knownBounds.getWidth() + 10)
					);
				}
			}
		} else {
			throw new Exception("Unable to construct known Animation.");
		}

		// Set Layout Params to the view
		view.setLayoutParams(layoutParams);

		return animatorSet;
	}
}
