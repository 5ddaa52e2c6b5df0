/*
 * Lets the user type a caption over a square background, change its size, case, typeface and
 * color, and pick a background by cycling presets, from the gallery or from the camera.
 * textParameters holds the caption state, and setTextParams pushes it into editText while clamping
 * the size between imageViewSide/11 and imageViewSide/5. adjustViews must run first, because every
 * size limit is derived from imageViewSide. On "next", the EditText is rendered onto the
 * background bitmap and saved as a 612x612 JPEG. That path goes into veem, which is handed to
 * creatorActivity.onTextConfirmed.
 */
package in.ellaria.creator;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;

import in.ellaria.R;
import in.ellaria.network.upload.Veem;
import in.ellaria.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StickerEditorFragment extends Fragment implements TextWatcher, View.OnClickListener
{


	/**
	 * Request codes passed to creatorActivity.startActivityForResult, so the results arrive at the
	 * activity rather than at this fragment.
	 */
	public static final int PICK_IMAGE_FROM_GALLERY = 2020;
	public static final int PICK_IMAGE_FROM_CAMERA = 1010;
	public static final int REQUEST_CODE_CROP_IMAGE = 3030;
	public static final String TAG = "StickerEditorFragment";
	/**
	 * Bundle keys written by onSaveInstanceState and read back by loadTextParams(Bundle).
	 */
	public static final String STRING = "string";
	public static final String COLOR = "colorshsh";
	public static final String TYPEFACE = "typeface";
	public static final String TEXTSIZE = "textsize";
	public static final String AUDIOPATH = "audioPath";

	private ImageView imageView;
	private EditText editText;

	private View z_color_change_bg;
	private View z_image_from_gallery;
	private View z_image_from_camera;
	private ImageView bigtext;
	private ImageView smalltext;
	private ImageView capitalize;
	private ImageView uncapitalize;
	private View next;
	private View actionBar;
	private View back;
	private LinearLayout linearLayout1;
	private View color_params;
	private View lastRow;
	private View secondRow;
	private View firstRow;
	/**
	 * Side of the square preview in px, set by adjustViews. While it is still -1, the integer
	 * divisions in the size getters all yield 0.
	 */
	private int imageViewSide = -1;
	private TypefaceProvider typefaceProvider = new TypefaceProvider();
	/**
	 * Typeface buttons. Button i shows and selects typefaceProvider.getTypefaces()[i], so only the
	 * first four faces can be chosen.
	 */
	private Button[] texts = new Button[4];

	private File imageStorageDir;
	/**
	 * Camera output target with a fixed name, so each capture overwrites the previous one.
	 */
	private File mediaFile1;

	private CreatorActivity creatorActivity;
	private Toast toast;
	private Bitmap bitmapRead;


	private BackgroundProvider backgroundProvider;

	/**
	 * Caption state: text, size in px, typeface index and color. setTextParams copies it into
	 * editText.
	 */
	private TextParams textParameters;
	/**
	 * Last raw text read by the capitalize button.
	 */
	String s = null;
	private Veem veem;
	private String mPhotoName;

	public File getImageStorageDir()
	{
		return imageStorageDir;
	}

	public File getMediaFile1()
	{
		return mediaFile1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		creatorActivity = (CreatorActivity) getActivity();

		if (veem == null)
			veem = new Veem();

		if (backgroundProvider == null)
			backgroundProvider = new BackgroundProvider(getActivity().getResources());


		// Must run before mediaFile1 is built, since getImageStorageDir is null until
		// createStorageDirs sets it.
		createStorageDirs();
		mediaFile1 = new File(getImageStorageDir().getPath() + File.separator + "fromcam" + ".jpg");

		// Generated once per fragment instance and used as both the veem file ID and the JPEG
		// name, so repeated saves from one instance overwrite the same file.
		mPhotoName = Utils.generateImageName();

		veem.setFileID(mPhotoName);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{


		View v = inflater.inflate(R.layout.z_edit_text_veem, container, false);

		// init_views ends in adjustViews, so imageViewSide is known before any text size below is
		// computed.
		init_views(v);


		// A retained instance keeps its fields across configuration changes. textParameters may
		// therefore already exist here and is reapplied to the freshly inflated EditText.
		setRetainInstance(true);

		if (textParameters != null)
			setTextParams(true);

		set_background();

		return v;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		creatorActivity = (CreatorActivity) getActivity();

		z_color_change_bg.setOnClickListener(this);
		z_image_from_camera.setOnClickListener(this);
		z_image_from_gallery.setOnClickListener(this);
		bigtext.setOnClickListener(this);
		smalltext.setOnClickListener(this);
		uncapitalize.setOnClickListener(this);

		// Suppress the copy/paste selection menu
		editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				return false;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				return false;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode)
			{

			}
		});


		color_params.setOnClickListener(this);

		editText.addTextChangedListener(this);

		// The cursor stays hidden; tapping the preview image or focusing the field is what brings
		// up the keyboard.
		editText.setCursorVisible(false);

		capitalize.setOnClickListener(this);

		next.setOnClickListener(this);


		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					// Focusing the field while it still shows the hint clears the hint so typing
					// starts empty.
					if (isHint())
					{
						editText.setText("");
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, 0);

					}
				}
			}
		});

		// Any editor action, such as Done, only hides the keyboard; returning true consumes it.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				return true;
			}
		});


		// Each typeface button stores its index, then setTextParams(true) reapplies text, color,
		// typeface and the highlight.
		texts[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				textParameters.setTypeface(0);
				setTextParams(true);

			}
		});


		texts[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				textParameters.setTypeface(1);
				setTextParams(true);

			}
		});

		texts[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				textParameters.setTypeface(2);
				setTextParams(true);
			}
		});


		texts[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{

				textParameters.setTypeface(3);
				setTextParams(true);

			}
		});


		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(editText, 0);
			}
		});

		// Restore first, then apply. The watcher is attached by now, so the setText inside also
		// fires afterTextChanged.
		loadTextParams(savedInstanceState);
		setTextParams(true);


		set_background();
	}

	@Override
	public void onResume()
	{
		super.onResume();


		try
		{
			// The root view must be focusable in touch mode and hold focus for its key listener to
			// receive Back.
			getView().setFocusableInTouchMode(true);
		} catch (NullPointerException nullException)
		{
			nullException.printStackTrace();
		} catch (Exception e)
		{

		}

		getView().requestFocus();


		// Both the EditText and the root view react to Back only on ACTION_UP, so exit runs once
		// per press and not for the down event too.
		editText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{

				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
				{
					creatorActivity.exit();
					return true;
				}
				return false;
			}

		});

		getView().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{

				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
				{

					creatorActivity.exit();
					return true;
				}
				return false;
			}

		});

	}

	/**
	 * Seeds the hint text at 70% of the maximum size. For example, side 972 gives max 194, so the
	 * size is 135.8px.
	 */
	public void loadTextParams()
	{
		if (textParameters == null)
		{
			textParameters = new TextParams();
			textParameters.setS(getResources().getString(R.string.enter_your_text_hint));
			textParameters.setTextsize(getMaxTextSize()*0.7f);
		}

	}

	/**
	 * Defaults come from the current EditText text at normal size. Saved values then overwrite
	 * them, and missing keys fall back to typeface 0, color 0, max size and the hint text.
	 */
	public void loadTextParams(Bundle savedInstanceState)
	{
		if (textParameters == null)
		{
			textParameters = new TextParams();
			textParameters.setTextsize(getNormalTextSize());
			textParameters.setS(editText.getText().toString());
		}

		if (savedInstanceState != null)
		{

			textParameters.setTypeface(savedInstanceState.getInt(TYPEFACE, 0));

			textParameters.setColor(savedInstanceState.getInt(COLOR));

			textParameters.setTextsize(savedInstanceState.getFloat(TEXTSIZE, getMaxTextSize()));

			textParameters.setS(savedInstanceState.getString(STRING, getResources().getString(R.string.enter_your_text_hint)));

			String audioPath = savedInstanceState.getString(AUDIOPATH, null);
			if (audioPath != null)
			{
				veem.setAudioPath(audioPath);
			}

			// Reads the background written by saveToBundle in onSaveInstanceState.
			backgroundProvider.selected = Background.fromBundle(savedInstanceState, getResources());

		}
	}

	public void notifyError(String error)
	{
		// Cancelling the previous toast lets repeated clamp warnings replace each other instead of
		// queueing.
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT);
		toast.getView().setBackgroundColor(Color.YELLOW);
		TextView textView = (TextView) toast.getView().findViewById(android.R.id.message);
		textView.setTextColor(Color.BLACK);
		toast.setText(error);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}

	public void set_background()
	{

		backgroundProvider.getSelectedBackground().intoImageView(imageView);

	}

	public void set_background(String path)
	{
		// Ignored before onCreate sets creatorActivity. Otherwise it rebinds the views and re-runs
		// the layout before showing the new background.
		if (creatorActivity != null)
		{
			init_views(getView());
			backgroundProvider.setSelectedBackground(path);
			set_background();

		}
	}


	private void init_views(View view)
	{
		imageView = (ImageView) view.findViewById(R.id.z_imageView);
		back = view.findViewById(R.id.z_button_back_actionbar);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				creatorActivity.exit();
			}
		});
		next = view.findViewById(R.id.z_button_next_actionbar);
		capitalize = (ImageView) view.findViewById(R.id.z_capitalize);
		uncapitalize = (ImageView) view.findViewById(R.id.z_uncaplitalize);
		smalltext = (ImageView) view.findViewById(R.id.z_button_small_text);
		bigtext = (ImageView) view.findViewById(R.id.z_button_large_text);
		z_image_from_gallery = view.findViewById(R.id.z_image_from_gallery);
		z_image_from_camera = view.findViewById(R.id.z_image_from_camera);
		z_color_change_bg = view.findViewById(R.id.z_color_change_bg);
		color_params = view.findViewById(R.id.z_colorParams);
		editText = (EditText) view.findViewById(R.id.z_editText);
		lastRow = view.findViewById(R.id.z_last_row);
		linearLayout1 = (LinearLayout) view.findViewById(R.id.linearLayout1);
		texts[0] = (Button) view.findViewById(R.id.z_text1);
		texts[1] = (Button) view.findViewById(R.id.z_text2);
		texts[2] = (Button) view.findViewById(R.id.z_text3);
		texts[3] = (Button) view.findViewById(R.id.z_text4);

		// Each button labels itself in the typeface it selects.
		for (int i = 0; i < 4; i++)
		{
			texts[i].setTypeface(typefaceProvider.getTypefaces()[i]);
		}


		actionBar = view.findViewById(R.id.z_actionBar);
		secondRow = view.findViewById(R.id.z_second_row);
		firstRow = view.findViewById(R.id.z_first_row);

		adjustViews(view);
	}

	private void adjustViews(View view)
	{

		// Example: a 1080x1920 screen with a 63px status bar leaves 1857. That gives side 972,
		// rows of 135 and 240, and 510 needed for the buttons.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		int mScreenWidth = displayMetrics.widthPixels;

		int mScreenHeight = displayMetrics.heightPixels;

		mScreenHeight -= getStatusBarHeight();

		imageViewSide = (int) (mScreenWidth * 0.90);
		int rowheight = mScreenWidth / 8;

		int bigRowHeight = (int) (mScreenWidth / 4.5);
		int neededButtonsSpace = rowheight * 2 + bigRowHeight;

		// Shrink the image if the button rows don't fit, otherwise grow the action bar into the spare space
		if ((mScreenHeight - imageViewSide) < neededButtonsSpace)
		{

			// Example: at height 1300 with width 1080, 1300-972=328 is below 510, so the side
			// becomes 1300-510 minus the action bar height.
			imageViewSide = mScreenHeight - neededButtonsSpace - actionBar.getLayoutParams().height;

		} else
		{

			// With 1857 px, (1857-510-972)/2=187. The action bar grows to 187 only if it is
			// currently shorter.
			int actionBarHeightNew = (mScreenHeight - neededButtonsSpace - imageViewSide) / 2;
			if (actionBarHeightNew > actionBar.getLayoutParams().height)
			{

				actionBar.getLayoutParams().height = actionBarHeightNew;
			}
		}


		RelativeLayout.LayoutParams layoutParams =


				(RelativeLayout.LayoutParams) linearLayout1.getLayoutParams();

		// Pushes the content below the action bar's final height.
		layoutParams.setMargins(0, actionBar.getLayoutParams().height, 0, 0);

		// The text box is as wide as the image, so drawTextOnCanvas maps its width across the full
		// background.
		editText.getLayoutParams().width = imageViewSide;


		firstRow.getLayoutParams().height = rowheight;
		secondRow.getLayoutParams().height = rowheight;
		lastRow.getLayoutParams().height = bigRowHeight;

		// Labels are 45% of a row, for example 135*0.45=60.75px.
		for (int i = 0; i < 4; i++) texts[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, rowheight * 0.45f);


		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(imageViewSide, imageViewSide);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		imageView.setLayoutParams(lp);


	}


	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// Every edit copies the text into textParameters. Passing false avoids setText, which
		// would fire this watcher again without end.
		textParameters.setS(editText.getText().toString());
		setTextParams(false);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

	}

	private boolean isHint()
	{
		// Matches the hint in original, upper and lower case, so the hint is still recognised
		// after the case buttons are used.
		String hint = getResources().getString(R.string.enter_your_text_hint);
		String upperCaseHint = hint.toUpperCase();
		String lowerCaseHint = hint.toLowerCase();
		if (editText.getText().toString().equals(hint) || editText.getText().toString().equals(upperCaseHint) || editText.getText().toString().equals(lowerCaseHint))
			return true;
		else return false;

	}

	/**
	 * Draws onto bitmapRead in place, so that bitmap must be mutable, since Canvas(Bitmap) rejects
	 * immutable ones. True once the image is written.
	 */
	private boolean save_bitmap()
	{

		// Drops the input method's composing spans so their underline is not rendered into the
		// image.
		editText.clearComposingText();
		if (bitmapRead == null)
		{
			Toast.makeText(getActivity(), "Failed to create image", Toast.LENGTH_SHORT).show();
			return false;
		}

		Canvas canvas = new Canvas(bitmapRead);

		// A caption still equal to the hint counts as empty and is not drawn.
		if (!isHint()) drawTextOnCanvas(editText, canvas);

		FileOutputStream out = null;

		// Output goes to Pictures/<app name>. mkdir creates only that last level.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

		boolean isFolderMade = true;

		if (!folder.exists())
		{

			isFolderMade = folder.mkdir();

		}

		if (isFolderMade)
		{

			try
			{
				File filename = new File(folder, mPhotoName + ".jpg");
				out = new FileOutputStream(filename);


				// The final image is always 612x612 at JPEG quality 80. veem records the path only
				// after compress has written it.
				bitmapRead = Bitmap.createScaledBitmap(bitmapRead, 612, 612, true);

				// write the compressed bitmap at the destination specified by filename.
				bitmapRead.compress(Bitmap.CompressFormat.JPEG, 80, out);
				veem.setImagePath(filename.getAbsolutePath());
				bitmapRead.recycle();
				return true;
			} catch (Exception e)
			{
				e.printStackTrace();
				Toast.makeText(getActivity(), "Failed to create image", Toast.LENGTH_SHORT).show();
			} finally
			{
				// Runs on both success and failure, so the stream is closed in either case.
				if (out != null)
				{
					try
					{
						out.close();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		} else
		{
			Toast.makeText(getActivity(), "Failed to create image", Toast.LENGTH_SHORT).show();
			// Without an output folder, the activity is finished.
			getActivity().finish();

		}
		return false;
	}


	@Override
	public void onClick(View button)
	{

		// Size is read in px from the EditText, so the size buttons step relative to the current
		// size. Example: 162*1.1=178.2, then 196.0, which setTextParams clamps to 194 with a
		// warning.
		float size = editText.getTextSize();

		switch (button.getId())
		{

			case R.id.z_button_next_actionbar:

				// The caption is stored and veem handed on only when the save succeeds.
				bitmapRead = backgroundProvider.getSelectedBackground().getBitmap();
				if (!save_bitmap())
					break;
				textParameters.setS(editText.getText().toString());
				creatorActivity.onTextConfirmed(veem);
				break;
			case R.id.z_capitalize:
				// The case buttons only change textParameters; the setTextParams(true) after the
				// switch writes the result back into editText.
				s = editText.getText().toString();
				textParameters.setS(s.toUpperCase());
				break;
			case R.id.z_uncaplitalize:

				textParameters.setS(editText.getText().toString().toLowerCase());
				break;

			case R.id.z_button_small_text:
				size *= 0.91f;
				textParameters.setTextsize(size);
				break;
			case R.id.z_button_large_text:
				size *= 1.1f;
				textParameters.setTextsize(size);
				break;
			case R.id.z_colorParams:

				try
				{

					showColorDialog();

				} catch (NullPointerException e)
				{
					e.printStackTrace();
				}
				break;

			case R.id.z_color_change_bg:
				backgroundProvider.next();
				set_background();
				break;

			case R.id.z_image_from_gallery:

				try
				{
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					creatorActivity.startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);
				} catch (ActivityNotFoundException ex)
				{
					ex.printStackTrace();
				}
				break;
			case R.id.z_image_from_camera:

				try
				{
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

					// The camera app writes the full-size photo to mediaFile1 instead of returning
					// a thumbnail.
					intent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(mediaFile1.getPath())));

					creatorActivity.startActivityForResult(intent, PICK_IMAGE_FROM_CAMERA);
				} catch (ActivityNotFoundException ex)
				{
					ex.printStackTrace();
				}

				break;
		}

		// Runs after every button, including next, so the size is clamped and the view refreshed
		// each time.
		setTextParams(true);


	}

	private void drawTextOnCanvas(EditText textView, Canvas canvas)
	{

		int w = textView.getWidth();
		int h = textView.getHeight();

		// Before layout, the width or height is 0 and nothing is drawn.
		if (w != 0 && h != 0)
		{
			Bitmap temp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas tempc = new Canvas(temp);
			// Renders the EditText itself, with its text, typeface and color, onto an empty
			// bitmap.
			textView.draw(tempc);

			// Scale from on-screen image size to the 1024px background and draw at the bottom
			int neww = w * 1024 / imageViewSide;
			// Example: a 972x200 box with side 972 becomes 1024x210 (integer division) and is
			// drawn at y=814.
			int newh = h * 1024 / imageViewSide;

			Bitmap sc = Bitmap.createScaledBitmap(temp, neww, newh, true);
			canvas.drawBitmap(sc, 0, 1024 - newh, new Paint());
		}
	}


	/**
	 * Clamps the stored size into [min, max] and writes the result back. If the stored size is 0,
	 * nothing is applied at all.
	 */
	private void setTextParams(boolean setText)
	{

		float current = textParameters.getTextsize();
		float max = getMaxTextSize();
		float min = getMinTextSize();
		if (current != 0)
		{

			if (current < min)
			{
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, min);
				textParameters.setTextsize(min);
				notifyError("Too small already");
			} else if (current > max)
			{
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
				textParameters.setTextsize(max);
				notifyError("Too big already");
			} else
			{
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, current);
				textParameters.setTextsize(current);
			}

			int selectedTypeface = textParameters.getTypeface();

			editText.setTextColor(textParameters.getColor());

			editText.setTypeface(typefaceProvider.getTypefaces()[selectedTypeface]);

			for (int i = 0; i < 4; i++)
			{
				// Only the button whose index matches the selected typeface gets the selected
				// shade.
				if (i == selectedTypeface)
					texts[i].setBackgroundColor(getResources().getColor(R.color.sc_shadow_selected));
				else
					texts[i].setBackgroundColor(getResources().getColor(R.color.sc_shadow));

			}

			if (setText)
				editText.setText(textParameters.getS());



		}
	}

	private float getMinTextSize()
	{
		// Integer division, for example 972/11 = 88.
		return imageViewSide / 11;
	}

	private void showColorDialog()
	{

		// The dialog always opens on white rather than the current color, and only the ok button
		// applies a choice.
		AlertDialog dialog = ColorPickerDialogBuilder
				.with(getActivity())
				.setTitle("Choose color")
				.initialColor(0xFFFFFFFF)
				.showAlphaSlider(false)
				.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
				.density(12)
				.setOnColorSelectedListener(new OnColorSelectedListener() {
					@Override
					public void onColorSelected(int selectedColor)
					{

					}
				})
				.setPositiveButton("ok", new ColorPickerClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors)
					{

						textParameters.setColor(selectedColor);

						setTextParams(true);

					}
				})
				.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				})
				.build();

		dialog.show();

		// AlertDialog creates its buttons when first shown, so getButton is called after show().
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

		positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_big));
		negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_big));

		dialog.show();
	}


	public int getStatusBarHeight()
	{
		int result = 0;
		// Looks up the platform's status bar dimension; if it is not found the result is 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
		{
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}


	public void createStorageDirs()
	{
		imageStorageDir = Utils.getImageStorgeDir(creatorActivity);
	}

	private float getMaxTextSize()
	{
		// Integer division, for example 972/5 = 194.
		return imageViewSide / 5;
	}

	private float getNormalTextSize()
	{
		// Integer division, for example 972/6 = 162.
		return imageViewSide / 6;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (textParameters != null)
		{
			outState.putInt(TYPEFACE, textParameters.getTypeface());

			outState.putInt(COLOR, textParameters.getColor());

			outState.putFloat(TEXTSIZE, textParameters.getTextsize());

			outState.putString(STRING, textParameters.getS());

		}

		// The audio path is saved only when set, matching the null check on restore.
		if (veem.getAudioPath() != null)
			outState.putString(AUDIOPATH, veem.getAudioPath());

		backgroundProvider.selected.saveToBundle(outState);
	}

	public void setVeemAudioPath(String audioPath)
	{

		// Null paths are ignored, and nothing happens while veem is absent.
		if (audioPath != null && veem != null)
		{

			veem.setAudioPath(audioPath);
		}


	}
}
