/*
 * Builds the reader's display settings panel: a night-mode switch, font-size and line-height
 * sliders, and a tappable font list. Every user change goes to an EpubSetttingsChangeListener as
 * an index or a flag. Available options and current choices arrive as newInstance arguments, are
 * saved in onSaveInstanceState, and are restored in onActivityCreated, after onViewCreated has
 * bound the views. Slider ranges come from the lengths of the size and line-height arrays, so
 * slider progress is an index into them. The fragment does not apply changes itself; its displayed
 * state changes through the setCurrent methods.
 */
package de.seltatec.android.view.reader.epubreader.settings;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.view.reader.epubreader.EpubFont;

import java.util.ArrayList;

public class EpubSettingsFragment extends Fragment {

	private Switch nightModeSwitch;
	private TextView nightModeLabel;
	private ImageView lineHeightSmallIcon;
	private ImageView lineHeightBigIcon;
	private SeekBar fontSizeSeekBar;
	private SeekBar lineHeightSeekBar;
	private ViewGroup fontsLayout;

	/**
	 * These four hold indices into availableLineHeights, availableFontSizes and availableFonts;
	 * currentMode is 1 for a checked night switch, and any other value leaves it unchecked.
	 */
	private int currentLineHeight;
	private int currentFontSize;
	private int currentFont;
	private int currentMode;

	private EpubSetttingsChangeListener listener;

	private ArrayList<EpubFont> availableFonts;
	/**
	 * Only the lengths of these arrays are used here, to size the sliders; the values themselves
	 * are just carried through the saved state.
	 */
	private float[] availableFontSizes;
	private float[] availableLineHeights;

	public static EpubSettingsFragment newInstance(
			ArrayList<EpubFont> availableFonts, float[] availableFontSizes,
			float[] availableLineHeights, int currentMode, int currentFont,
			int currentFontSize, int currentLineHeight) {
		EpubSettingsFragment fragment = new EpubSettingsFragment();
		Bundle args = new Bundle();
		args.putSerializable("availableFonts", availableFonts);
		args.putFloatArray("availableFontSizes", availableFontSizes);
		args.putFloatArray("availableLineHeights", availableLineHeights);
		args.putInt("currentMode", currentMode);
		args.putInt("currentFont", currentFont);
		args.putInt("currentFontSize", currentFontSize);
		args.putInt("currentLineHeight", currentLineHeight);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Rebuilds the font rows from scratch, one TextView per font with the current one in bold, and
	 * each row's click reports the font's index rather than its name.
	 */
	private void populateFontList() {
		int leftMargin = ImageUtils.dpToPx(getActivity(), 25);
		int verticalMargin = ImageUtils.dpToPx(getActivity(), 8);

		// Clearing first keeps repeated calls from setCurrentFont from appending a second set of
		// rows.
		fontsLayout.removeAllViews();

		for (int i = 0; i < availableFonts.size(); i++) {
			EpubFont font = availableFonts.get(i);
			// Copied into a final local so each click listener captures its own iteration's index.
			final int fontId = i;
			TextView fontView = new TextView(getActivity());
			fontView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			// Passing the view's existing typeface keeps the default family and changes only the
			// weight.
			fontView.setTypeface(fontView.getTypeface(), i == currentFont ? Typeface.BOLD
					: Typeface.NORMAL);
			fontView.setText(font.getName());

			ViewGroup.MarginLayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(leftMargin, verticalMargin, 0, verticalMargin);
			fontView.setLayoutParams(layoutParams);

			fontsLayout.addView(fontView);
			
			fontView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onFontSelected(fontId);
					}
				}
			});
		}
	}

	public void setListener(EpubSetttingsChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * Needs availableFonts loaded and fontsLayout bound, so it can only run once onActivityCreated
	 * has started.
	 */
	public void setCurrentFont(int font) {
		this.currentFont = font;
		populateFontList();
	}

	public void setCurrentFontSize(int fontSize) {
		this.currentFontSize = fontSize;
		// A programmatic progress change still calls onProgressChanged (with fromUser false) when
		// the value differs, and that listener ignores fromUser, so the index is also reported to
		// the listener.
		fontSizeSeekBar.setProgress(fontSize);
	}

	public void setCurrentLineHeight(int lineHeight) {
		this.currentLineHeight = lineHeight;
		lineHeightSeekBar.setProgress(lineHeight);
	}

	public void setCurrentMode(int mode) {
		this.currentMode = mode;
		// A change in checked state also fires the switch listener, so onNightModeChanged hears
		// about it too.
		nightModeSwitch.setChecked(mode == 1);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Chooses the same source as the if/else below; here it is only used for the line height.
		Bundle dataBundle = savedInstanceState != null ? savedInstanceState
				: getArguments();

		if (savedInstanceState != null) {
			availableFonts = (ArrayList<EpubFont>) savedInstanceState
					.getSerializable("availableFonts");
			availableFontSizes = savedInstanceState
					.getFloatArray("availableFontSizes");
			availableLineHeights = savedInstanceState
					.getFloatArray("availableLineHeights");
			currentMode = savedInstanceState.getInt("currentMode");
			currentFont = savedInstanceState.getInt("currentFont");
			currentFontSize = savedInstanceState.getInt("currentFontSize");
		} else {
			availableFonts = (ArrayList<EpubFont>) getArguments()
					.getSerializable("availableFonts");
			availableFontSizes = getArguments().getFloatArray(
					"availableFontSizes");
			availableLineHeights = getArguments().getFloatArray(
					"availableLineHeights");
			currentMode = getArguments().getInt("currentMode");
			currentFont = getArguments().getInt("currentFont");
			currentFontSize = getArguments().getInt("currentFontSize");
		}
		currentLineHeight = dataBundle.getInt("currentLineHeight");

		lineHeightSmallIcon.setImageDrawable(new IconDrawable(getActivity(),
				R.drawable.icon_lineheight_small, Color.BLACK, null, null, 4));
		lineHeightBigIcon.setImageDrawable(new IconDrawable(getActivity(),
				R.drawable.icon_lineheight_big, Color.BLACK, null, null, 4));
		nightModeLabel.setText(getResources().getText(
				R.string.lvb_epubreader_settings_mode_night));
		nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (listener != null) {
					listener.onNightModeChanged(isChecked);
				}
			}
		});

		// The max is length minus 1, so progress maps one-to-one onto array indices, e.g. 5 sizes
		// give progress 0 to 4.
		fontSizeSeekBar.setMax(availableFontSizes.length - 1);
		fontSizeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (listener != null) {
							listener.onFontSizeChanged(progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		lineHeightSeekBar.setMax(availableLineHeights.length - 1);
		lineHeightSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (listener != null) {
							listener.onLineHeightChanged(progress);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

		// Runs after the maxima are set, so setProgress clamps against the real range and not the
		// default one. It also runs after the listeners are attached, so these initial values are
		// reported to the listener as well.
		setCurrentFont(currentFont);
		setCurrentFontSize(currentFontSize);
		setCurrentLineHeight(currentLineHeight);
		setCurrentMode(currentMode);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.epubreader_menu_settings, null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same keys newInstance writes, so onActivityCreated reads either bundle the same
		// way.
		outState.putSerializable("availableFonts", availableFonts);
		outState.putFloatArray("availableFontSizes", availableFontSizes);
		outState.putFloatArray("availableLineHeights", availableLineHeights);
		outState.putInt("currentMode", currentMode);
		outState.putInt("currentFont", currentFont);
		outState.putInt("currentFontSize", currentFontSize);
		outState.putInt("currentLineHeight", currentLineHeight);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		nightModeSwitch = (Switch) view
				.findViewById(R.id.switch_reader_menu_header);
		nightModeLabel = (TextView) view
				.findViewById(R.id.textview_reader_menu_header_switch);
		lineHeightSmallIcon = (ImageView) view
				.findViewById(R.id.imageview_epubreader_settings_lineheight_small);
		lineHeightBigIcon = (ImageView) view
				.findViewById(R.id.imageview_epubreader_settings_lineheight_big);
		fontSizeSeekBar = (SeekBar) view
				.findViewById(R.id.seekbar_epubreader_font_size);
		lineHeightSeekBar = (SeekBar) view
				.findViewById(R.id.seekbar_epubreader_line_height);
		fontsLayout = (ViewGroup) view
				.findViewById(R.id.layout_epubreader_settings_fonts);
	}

	/**
	 * Positions are indices into the font, size and line-height lists passed to newInstance, and
	 * night is the switch's checked state.
	 */
	public interface EpubSetttingsChangeListener {
		public void onLineHeightChanged(int position);

		public void onFontSelected(int position);

		public void onFontSizeChanged(int position);

		public void onNightModeChanged(boolean night);
	}

}
