package com.dorravio.resources;

/**
 * <p>
 * 
 * Contains the custom resources declared by the library project.
 * 
 * </p>
 */
public final class ResourceIds {
	/**
	 * Class containing the resource ids for drawables.
	 */
	public static final class DrawableRes {
		/** The seek_arc control selector drawable resource id. */
		public static final int seek_arc_control_selector = 2130837750;

		/** The launcher icon drawable resource id. */
		public static final int ic_launcher = 2130837690;
		/**
		 * The scrubber control drawable for the disabled state. Like every id in this class, the
		 * value is fixed in source rather than generated, so it has to stay equal to the id the
		 * resource build assigns to the same resource, or a lookup by this value returns a
		 * different resource or none.
		 */
		public static final int scrubber_control_disabled_holo = 2130837744;
		/**
		 * The scrubber control drawable for the focused state.
		 */
		public static final int scrubber_control_focused_holo = 2130837745;
		/**
		 * The scrubber control drawable for the normal state.
		 */
		public static final int scrubber_control_normal_holo = 2130837746;
		/**
		 * The scrubber control drawable for the pressed state. The four state drawables take
		 * consecutive ids, 2130837744 to 2130837747, in the order disabled, focused, normal,
		 * pressed.
		 */
		public static final int scrubber_control_pressed_holo = 2130837747;
	}

	/**
	 * Class containing the resource ids for ids.
	 */
	public static final class Id {
		/** The seek arc id. */
		public static final int SeekArc = 2131362057;
		/**
		 * The seek arc light id, one above SeekArc. It is fixed in source in the same way, so both
		 * values must be kept in step with the build's ids together.
		 */
		public static final int SeekArcLight = 2131362058;
	}

	/**
	 * Class containing the resource ids for colors.
	 */
	public static final class ColorRes {
		/** The progress gray color id. */
		public static final int progress_gray = 2131558517;

		/** The progress gray dark color id. */
		public static final int progress_gray_dark = 2131558518;

	}

	/**
	 * Class containing the resource ids for strings.
	 */
	public static final class StringRes {
		/** The app name string resource id. */
		public static final int app_name = 2131230767;
	}

	/**
	 * Class containing the styleable resource ids of the seek arc.
	 */
	public static final class Styleable {

		/** The index of the seek arc style attribute in the theme styleable. */
		public static final int SeekArcTheme_seekArcStyle = 0;

		/**
		 * The attribute resource ids of the seek arc styleable.
		 */
		public static final int[] SeekArc = { Attr.thumb, Attr.thumbOffset, Attr.max, Attr.progressWidth,
				Attr.arcWidth, Attr.progress, Attr.rotation, Attr.startAngle, Attr.sweepAngle,
				Attr.arcColor, Attr.progressColor, Attr.roundEdges, Attr.touchInside, Attr.clockwise };

		/** The seek arc style theme attribute resource ids. */
		public static final int[] SeekArcTheme = { Attr.seekArcStyle };

		/** The seek arc thumb attribute index. */
		public static final int SeekArc_thumb = 0;

		/** The seek arc thumb offset attribute index. */
		public static final int SeekArc_thumbOffset = 1;

		/** The seek arc max progress attribute index. */
		public static final int SeekArc_max = 2;

		/** The seek arc progress width attribute index. */
		public static final int SeekArc_progressWidth = 3;

		/** The seek arc width attribute index. */
		public static final int SeekArc_arcWidth = 4;

		/** The seek arc progress attribute index. */
		public static final int SeekArc_progress = 5;

		/** The seek arc rotation angle attribute index. */
		public static final int SeekArc_rotation = 6;

		/** The seek arc start angle attribute index. */
		public static final int SeekArc_startAngle = 7;

		/** The seek arc sweep angle attribute index. */
		public static final int SeekArc_sweepAngle = 8;

		/** The seek arc color attribute index. */
		public static final int SeekArc_arcColor = 9;

		/** The seek arc progress color attribute index. */
		public static final int SeekArc_progressColor = 10;

		/** The seek arc round edges attribute index. */
		public static final int SeekArc_roundEdges = 11;

		/** The seek arc touch inside attribute index. */
		public static final int SeekArc_touchInside = 12;

		/** The seek arc clockwise attribute index. */
		public static final int SeekArc_clockwise = 13;
	}

	/**
	 * Class containing the attributes resource ids of the seek arc.
	 */
	public static final class Attr {
		/** The seek arc style attribute resource id. */
		public static final int seekArcStyle = 2130772268;

		/** The seek arc thumb attribute resource id. */
		public static final int thumb = 2130772254;

		/** The seek arc thumb offset attribute resource id. */
		public static final int thumbOffset = 2130772255;

		/** The seek arc max progress attribute resource id. */
		public static final int max = 2130772256;

		/** The seek arc progress width attribute resource id. */
		public static final int progressWidth = 2130772257;

		/** The seek arc progress attribute resource id. */
		public static final int progress = 2130772259;
		
		/** The seek arc rotation angle attribute resource id. */
		public static final int rotation = 2130772260;
		
		/** The seek arc start angle attribute resource id. */
		public static final int startAngle = 2130772261;

		/** The seek arc sweep angle attribute resource id. */
		public static final int sweepAngle = 2130772262;

		/** The seek arc width attribute resource id. */
		public static final int arcWidth = 2130772258;

		/** The seek arc color attribute resource id. */
		public static final int arcColor = 2130772263;

		/** The seek arc progress color attribute resource id. */
		public static final int progressColor = 2130772264;
		
		/** The seek arc round edges attribute resource id. */
		public static final int roundEdges = 2130772265;
		
		/** The seek arc touch inside attribute resource id. */
		public static final int touchInside = 2130772266;
		
		/** The seek arc clockwise attribute resource id. */
		public static final int clockwise = 2130772267;
	}
}
