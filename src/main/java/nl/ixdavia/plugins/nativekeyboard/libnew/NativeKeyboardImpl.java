/*
 * Builds a messenger-style input bar at the bottom of a host view and reports user actions and
 * soft-keyboard changes as JSON objects to an OnNativeKeyboardEventListener. The bar holds an
 * optional left button, a growing text field and an optional right send button. init must run
 * first: it stores the activity and host view, loads the icon fonts, reads the screen density and
 * registers a global layout listener on the root view. showMessenger creates the buttons and then
 * the text field, nests them in LinearLayouts and attaches the bar near the host view;
 * _accessorybarContainer then marks the bar as shown, and the other public methods report an error
 * instead of acting while it has the wrong state. Text changes, submits, button presses, field
 * height changes and keyboard show or hide events all flow to listener callbacks, and
 * hideMessenger, directly or after a slide, removes the bar and clears the view fields through
 * cleanup.
 */
package nl.ixdavia.plugins.nativekeyboard.libnew;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public methods test _accessorybarContainer on the calling thread and post all view work through
 * runOnUiThread, so their success callbacks arrive on the UI thread while the guard's error
 * callbacks arrive on the caller's thread.
 */
@SuppressLint("WrongConstant")
public class NativeKeyboardImpl {

  // Keeping a reference to the messenger toolbar (a LinearLayout by itself hosting a couple of fields and the InputText)
  private LinearLayout _accessorybarContainer;

  /**
   * Slide length in milliseconds shared by the show and hide animations, which both move the bar
   * by 160 pixels.
   */
  private static final int MESSENGER_SLIDE_ANIMATION_MSEC = 500;
  private Activity activity;

  /**
   * Loaded once in init; either may be null, in which case an icon button reports an error but is
   * still built with the default typeface.
   */
  private Typeface fontAwesomeFont, ioniconsFont;

  /**
   * These views exist only between showMessenger and cleanup, which sets them back to null; a
   * button stays null when its options key is absent.
   */
  private EditText editText;
  private TextView leftButton;
  private TextView rightButton;

  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

  /**
   * Receives the keyboard show and hide events from the layout listener; it is set on every
   * successful showMessenger and not cleared by cleanup, so the layout listener also checks the
   * bar field.
   */
  private OnNativeKeyboardEventListener _messengerEventListener;
  /**
   * Host view: its layout params seed those of the bar and the text field, its parent or
   * grandparent receives the bar, and it gets focus back after a submit.
   */
  private View view;
  private View rootView;
  /**
   * Pixels per dp from the default display; each px value sent to the listener is divided by it
   * and truncated, so 451 px at density 3.0 becomes 150 dp.
   */
  private float density;
  private Boolean licenseIsValid;
  private long appStartTs = System.currentTimeMillis();

  /**
   * Must run before showMessenger, which dereferences activity, view and the fonts, and whose
   * listeners use density.
   */
  public void init(Activity activity_, final View view_) {
    activity = activity_;
    view = view_;

    fontAwesomeFont = FontManager.getTypeface(activity_.getApplicationContext(), "fonts/fontawesome-webfont.ttf");
    ioniconsFont = FontManager.getTypeface(activity_.getApplicationContext(), "fonts/ionicons.ttf");

    // Grab density and set as instance field
    DisplayMetrics metrics = new DisplayMetrics();
    activity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    density = metrics.density;

    // The root view serves both for the visible-frame measurement and as the fallback screen
    // height in the layout listener.
    rootView = activity_.getWindow().getDecorView().findViewById(android.R.id.content).getRootView();
    // store the listener as field, so it can later be removed
    layoutListener = new NKOnGlobalLayoutListener();
    // Registered once here; the listener runs on every layout pass of the window but reports only
    // while a bar is attached.
    rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  /**
   * Called by showMessenger after both buttons are built, so rightButton is already decided here;
   * a malformed color makes parseColor throw IllegalArgumentException, which showMessenger turns
   * into onError.
   */
  private void configureEditText(final JSONObject options, final OnNativeKeyboardEventListener listener) throws JSONException {
    editText = new EditText(activity);
    editText.setLines(4);
    editText.setSingleLine();
    editText.setMinLines(1);
    editText.setMaxLines(8);
    editText.setHorizontallyScrolling(false);

    editText.setText(options.optString("text"));
    editText.setHint(options.optString("placeholder"));
    editText.setHintTextColor(Color.parseColor(options.optString("placeholderColor", "#CCCCCC")));
    editText.setPadding(20, 0, 20, 20);
    editText.setTextColor(Color.parseColor(options.optString("textColor", "#444444")));
    editText.setGravity(Gravity.BOTTOM);
    editText.setBackgroundColor(Color.parseColor(options.optString("textViewBackgroundColor", "#F6F6F6")));
    // Sets the platform's hidden cursor drawable field to the app's drawable named cursor through
    // reflection; any failure, such as the field not existing on the running platform, is
    // swallowed and the default cursor stays.
    try {
      Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
      f.setAccessible(true);
      int cursorId = activity.getResources().getIdentifier("cursor", "drawable", activity.getPackageName());
      f.set(editText, cursorId);
    } catch (Exception e) {
    }
    // IME_ACTION_DONE below makes the keyboard's action key reach the editor action listener that
    // submits the text.
    editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
    editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

    // getInt throws JSONException when maxChars is not a number, which aborts showMessenger
    // through its catch.
    if (options.has("maxChars")) {
      final int maxChars = options.getInt("maxChars");
      InputFilter maxCharsFilter = new InputFilter() {
        public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
          // Rejects any insertion once the field already holds maxChars characters and cuts a longer
          // one to what still fits; returning null accepts the input unchanged. With maxChars 5,
          // typing into a 5-character field is refused, while pasting "abc" into a 3-character
          // field keeps "ab". This array replaces the field's existing filters.
          int room = maxChars - dst.length();
          return room <= 0 ? "" : end - start > room ? src.subSequence(start, start + room) : null;
        }
      };
      editText.setFilters(new InputFilter[]{
          maxCharsFilter
      });
    }

    // The height and visibility listeners are attached only when a right button exists, because
    // the watcher below dereferences rightButton.
    if (rightButton != null) {
      editText.addOnLayoutChangeListener(new android.view.View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(android.view.View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

          // Reports only while the field holds text. Example at density 2.0: bottom growing from
          // 240 to 300 px gives contentHeightDiff 30, and a 120 px tall field gives contentHeight
          // 60.
          if (editText.getText().toString().length() > 0) {
            int contentHeightDiffPx = bottom - oldBottom;
            int contentHeightDiffDp = (int) (contentHeightDiffPx / density);

            int contentHeightPx = editText.getHeight();
            int contentHeightDp = (int) (contentHeightPx / density);

            try {
              JSONObject msg = new JSONObject()
                  .put("contentHeight", contentHeightDp)
                  .put("contentHeightDiff", contentHeightDiffDp);
              listener.onSuccess(msg);
            } catch (JSONException ignore) {
              // ignore json exceptions since we're constructing here
            }
          }
        }
      });
      // Fires on every edit, including setText from updateMessenger and the clear after a submit.
      editText.addTextChangedListener(new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
          sendTextChangedEventToListener(listener);

          // The right button fades in over 400 ms when the first character appears and fades out
          // over 300 ms when the field empties; the visibility checks keep it from restarting the
          // animation on every keystroke.
          if (editText.getText().toString().length() > 0) {
            if (rightButton.getVisibility() == View.INVISIBLE) {
              rightButton.setVisibility(View.VISIBLE);
              AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
              animation.setDuration(400);
              rightButton.startAnimation(animation);
            }
          } else {
            if (rightButton.getVisibility() == View.VISIBLE) {
              rightButton.setVisibility(View.INVISIBLE);
              AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
              animation.setDuration(300);
              rightButton.startAnimation(animation);
            }
          }
        }

        public void afterTextChanged(Editable s) {
        }
      });
    }

    // Copies the host view's params, then takes all spare horizontal space through weight 1 and
    // wraps its height to the text so the field grows with extra lines.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
    params.weight = 1.0f;
    editText.setLayoutParams(params);
    editText.getLayoutParams().height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

    editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          sendEnteredTextToListener(false, listener);
        }
        // Returning false leaves the action to default handling after the text has been sent.
        return false;
      }
    });

    // The runnable is posted on the UI thread's looper and runs 400 ms later, after showMessenger
    // has finished attaching the bar, then moves the caret to the end of the initial text.
    boolean showKeyboard = options.optBoolean("showKeyboard", false);
    if (showKeyboard) {
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
        public void run() {
          // hideMessenger may have removed the bar within the delay.
          if (editText == null) {
            return;
          }
          editText.requestFocus();

          InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

          // put the cursor at the end of the text we set before
          editText.setSelection(editText.getText().length());
        }
      }, 400);
    }
  }

  /**
   * Applies color, padding, text and size shared by both buttons; type picks FontAwesome, Ionicons
   * or plain text, and any other type falls to plain text.
   */
  private void configureCommonButtonProperties(TextView textView, JSONObject options, OnNativeKeyboardEventListener listener) throws JSONException {

    textView.setGravity(Gravity.CENTER);
    textView.setTextColor(Color.parseColor(options.optString("color", "#444444")));
    textView.setPadding(30, 20, 30, 20);

    String value = options.optString("value", "");
    String type = options.optString("type", "text");

    if ("fa".equalsIgnoreCase(type) || "fontawesome".equalsIgnoreCase(type)) {
      if (fontAwesomeFont == null) {
        listener.onError("FontAwesome font not found.");
      } else {
        textView.setTypeface(fontAwesomeFont);
      }
      // Maps a FontAwesome name to a string resource: value paper-plane becomes fa-paper-plane and
      // then fa_paper_plane, while a value already starting with fa- gets no second prefix.
      String resourceName = value;
      if (!resourceName.startsWith("fa-")) {
        resourceName = "fa-" + value;
      }
      resourceName = resourceName.replace('-', '_');
      int resId = activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());
      // An unknown name gives resource id 0, so getString throws and the paper-plane-o icon is
      // used after the error is reported.
      try {
        textView.setText(activity.getResources().getString(resId));
      } catch (Resources.NotFoundException e) {
        String msg = "Could not find fontawesome resource " + resourceName + ", you're probably trying to use a relatively new fa icon. " +
            "Using fa-paper-plane-o as fallback.";
        listener.onError(msg);
        resourceName = "fa_paper_plane_o";
        resId = activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());
        textView.setText(activity.getResources().getString(resId));
      }
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

    } else if ("ion".equalsIgnoreCase(type) || "ionicon".equalsIgnoreCase(type)) {
      if (ioniconsFont == null) {
        listener.onError("Ionicons font not found.");
      } else {
        textView.setTypeface(ioniconsFont);
      }
      // Ionicons values become the button text unchanged, with no resource lookup.
      textView.setText(value);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    } else {
      textView.setText(value);

      // Only the exact lowercase values bold and italic change the typeface; anything else keeps
      // the default.
      String style = options.optString("textStyle", "normal");
      if ("bold".equals(style)) {
        textView.setTypeface(null, Typeface.BOLD);
      } else if ("italic".equals(style)) {
        textView.setTypeface(null, Typeface.ITALIC);
      }
      textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }
  }

  /**
   * Builds the left button only when options has leftButton; getJSONObject throws JSONException if
   * that key holds no object.
   */
  private void configureLeftButton(final JSONObject options, final OnNativeKeyboardEventListener listener) throws JSONException {
    if (options.has("leftButton")) {

      final JSONObject leftButtonOptions = options.getJSONObject("leftButton");
      leftButton = new TextView(activity);
      configureCommonButtonProperties(leftButton, leftButtonOptions, listener);

      leftButton.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

      final boolean disabledWhenTextEntered = leftButtonOptions.optBoolean("disabledWhenTextEntered", false);
      leftButton.setOnTouchListener(new View.OnTouchListener() {
        // Runs for every motion event of a gesture but reports only its first (the press). It
        // returns false so the event continues to default handling.
        public boolean onTouch(View v, MotionEvent event) {
          try {
            // With disabledWhenTextEntered set, a press is reported only while the field is empty.
            if (event.getAction() == MotionEvent.ACTION_DOWN && (!disabledWhenTextEntered || editText.length() == 0)) {
              JSONObject msg = new JSONObject()
                  .put("messengerLeftButtonPressed", true);
              listener.onSuccess(msg);
            }
          } catch (JSONException e) {
            listener.onError(e.getMessage());
          }
          return false;
        }
      });
    }
  }

  /**
   * Builds the right button only when options has rightButton; its touch handler is the submit
   * path.
   */
  private void configureRightButton(final JSONObject options, final OnNativeKeyboardEventListener listener) throws JSONException {
    if (options.has("rightButton")) {

      final JSONObject rightButtonOptions = options.getJSONObject("rightButton");
      rightButton = new TextView(activity);
      configureCommonButtonProperties(rightButton, rightButtonOptions, listener);

      // if there's no text yet, hide the button
      if (!options.has("text")) {
        rightButton.setVisibility(View.INVISIBLE);
      }

      // Runs for each motion event of a touch, but the first call clears the field, so later
      // events of the same gesture find it empty and send nothing; returning true consumes the
      // gesture.
      rightButton.setOnTouchListener(new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
          sendEnteredTextToListener(true, listener);

          // Read at touch time from the options given to showMessenger; when false, the keyboard
          // closes and focus returns to the host view.
          boolean keepKeyboardOpen = options.optBoolean("keepOpenAfterSubmit", false);
          if (!keepKeyboardOpen) {
            // hide keyboard
            if (activity.getCurrentFocus() != null) {
              InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
              imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            // return focus to the original view
            view.requestFocus();
          }
          return true;
        }
      });
    }
  }

  /**
   * If the bar has been removed before the runnable runs, editText is null and neither callback is
   * made.
   */
  public void showMessengerKeyboard(final OnNativeKeyboardEventListener listener) {
    if (_accessorybarContainer == null) {
      listener.onError("Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost.");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (editText != null) {
            editText.requestFocus();

            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

            // put the cursor at the end of the text we set before
            editText.setSelection(editText.getText().length());

            listener.onSuccess(null);
          }
        }
      });
    }
  }

  /**
   * Closes the soft keyboard but leaves the bar attached.
   */
  public void hideMessengerKeyboard(final OnNativeKeyboardEventListener listener) {
    if (_accessorybarContainer == null) {
      listener.onError("Keyboard wasn't showing.");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          hideKeyboard();
          listener.onSuccess(null);
        }
      });
    }
  }

  /**
   * The guard is checked on the calling thread, while the field it tests is assigned on the UI
   * thread at the end of the runnable.
   */
  public void showMessenger(final JSONObject options, final OnNativeKeyboardEventListener listener) {
    if (_accessorybarContainer != null) {
      listener.onError("Already showing");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            // Order matters: configureEditText checks rightButton to decide whether to attach its
            // watchers, so both buttons must be built first.
            configureLeftButton(options, listener);
            configureRightButton(options, listener);
            configureEditText(options, listener);

            LinearLayout accessoryBar = new LinearLayout(activity);

            // read the layout from the 'view' and adopt a few of those settings
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(view.getLayoutParams());
            // basic config
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Starts with zero height; the layout listener sets it to MATCH_PARENT once it detects
            // a keyboard.
            layoutParams.height = 0;
            accessoryBar.setGravity(Gravity.BOTTOM);
            accessoryBar.setLayoutParams(layoutParams);
            accessoryBar.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout hostLayout = new LinearLayout(activity);
            hostLayout.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            hostLayout.setPadding(4, 20, 4, 28);
            hostLayout.setGravity(Gravity.BOTTOM);

            addBackgroundColorAndBorder(hostLayout);

            // add sub controls, like buttons and the input controller
            if (leftButton != null) {
              hostLayout.addView(leftButton);
            }
            hostLayout.addView(editText);

            if (rightButton != null) {
              hostLayout.addView(rightButton);
            }

            accessoryBar.addView(hostLayout);

            _messengerEventListener = listener;

            // The bar starts 160 px below its final position and slides up over
            // MESSENGER_SLIDE_ANIMATION_MSEC.
            boolean animated = options.optBoolean("animated", false);
            if (animated) {
              // slide the full thing upwards using an animation
              Animation slide = new TranslateAnimation(
                  TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                  TranslateAnimation.ABSOLUTE, 160, TranslateAnimation.ABSOLUTE, 0.0f);
              slide.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
              accessoryBar.clearAnimation();
              accessoryBar.setAnimation(slide);
              accessoryBar.startLayoutAnimation();
            }

            ViewGroup parent = (ViewGroup) view.getParent();

            // are we in a '1 view group' with another group as the parent?
            if (parent.getChildCount() == 2) {
              ViewGroup grandparent = (ViewGroup) parent.getParent();
              if (grandparent.getChildCount() == 1) {
                parent = grandparent;
              }
            }

            parent.addView(accessoryBar);

            editText.requestFocus();

            InputMethodManager inputManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, so it opens the keyboard when it is
            // closed.
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

            // Assigned only after the bar is attached, so an exception above leaves it null and
            // showMessenger can be called again.
            _accessorybarContainer = accessoryBar;

            listener.onSuccess(new JSONObject().put("ready", true));
          } catch (JSONException | IllegalArgumentException e) {
            listener.onError(e.getMessage());
          }
        }

        // A two-stop gradient in one color gives a solid fill with a 3 px light gray border; below
        // API 16 the host layout gets no background.
        private void addBackgroundColorAndBorder(LinearLayout hostLayout) {
          // setBackground got introduced in API 16
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.RECTANGLE);

            int rgb = Color.parseColor(options.optString("backgroundColor", "#F6F6F6"));
            gd.setColors(new int[]{rgb, rgb});
            gd.setStroke(3, Color.LTGRAY);

            hostLayout.setBackground(gd);
          }
        }
      });
    }
  }

  /**
   * Applies text, keyboard and caret in that order; when a right button exists, setText fires the
   * text watcher, so a textChanged event precedes the success callback.
   */
  public void updateMessenger(final JSONObject options, final OnNativeKeyboardEventListener listener) {
    if (_accessorybarContainer == null) {
      listener.onError("Call 'showMessenger' first.");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          if (options.has("text")) {
            editText.setText(options.optString("text"));
          }
          boolean showKeyboard = options.optBoolean("showKeyboard", false);
          if (showKeyboard) {
            editText.requestFocus();
            InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
          }
          // Applied only within the text: with text hello, caretIndex 5 puts the caret at the end,
          // while 6 or the default -1 is ignored.
          int caretIndex = options.optInt("caretIndex", -1);
          if (caretIndex >= 0 && caretIndex <= editText.getText().length()) {
            editText.setSelection(caretIndex);
          }
          listener.onSuccess(null);
        }
      });
    }
  }

  public void hideMessenger(final JSONObject options, final OnNativeKeyboardEventListener listener) {
    if (_accessorybarContainer == null) {
      listener.onError("Already hidden");
    } else {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          // Success is reported right away; with animation the bar is removed only in
          // onAnimationEnd, after the 500 ms slide.
          boolean animated = options.optBoolean("animated", false);
          if (animated) {
            // slide the full thing downwards using an animation
            Animation slide = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 160);
            slide.setDuration(MESSENGER_SLIDE_ANIMATION_MSEC);
            slide.setAnimationListener(new Animation.AnimationListener() {
              public void onAnimationStart(Animation animation) {
              }

              public void onAnimationEnd(Animation animation) {
                cleanup();
              }

              public void onAnimationRepeat(Animation animation) {
              }
            });
            _accessorybarContainer.clearAnimation();
            _accessorybarContainer.setAnimation(slide);
            _accessorybarContainer.startLayoutAnimation();
          } else {
            cleanup();
          }
          listener.onSuccess(null);
        }
      });
    }
  }

  /**
   * Removes the bar from its parent before nulling the field that refers to it. After this,
   * showMessenger can build a new bar. When a second animated hide starts during the slide, both
   * slides end here, and the later one finds the bar already gone.
   */
  private void cleanup() {
    if (_accessorybarContainer == null) {
      return;
    }
    ((ViewGroup) _accessorybarContainer.getParent()).removeView(_accessorybarContainer);
    _accessorybarContainer = null;
    editText = null;
    leftButton = null;
    rightButton = null;

    // Runs after removal, closing the keyboard for whichever view now holds focus.
    hideKeyboard();
  }

  /**
   * Does nothing when no view in the activity has focus, since the window token comes from the
   * focused view.
   */
  private void hideKeyboard() {
    // hide keyboard
    if (activity.getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  /**
   * Sends the whole current text, not just the changed range.
   */
  private void sendTextChangedEventToListener(OnNativeKeyboardEventListener listener) {
    try {
      JSONObject msg = new JSONObject()
          .put("textChanged", editText.getText().toString());
      listener.onSuccess(msg);
    } catch (JSONException e) {
      listener.onError(e.getMessage());
    }
  }

  private void sendEnteredTextToListener(boolean rightButtonPressed, OnNativeKeyboardEventListener listener) {
    String enteredText = editText.getText().toString();
    // An empty field sends nothing, so the Done key or a button press on an empty field is silent.
    if (!"".equals(enteredText)) {
      try {
        JSONObject msg = new JSONObject()
            .put("messengerRightButtonPressed", rightButtonPressed)
            .put("text", enteredText);
        listener.onSuccess(msg);

        // Clearing after the success callback fires the text watcher, which sends an empty
        // textChanged and fades out the right button.
        editText.getText().clear();
      } catch (JSONException e) {
        listener.onError(e.getMessage());
      }
    }
  }

  /**
   * Infers the soft keyboard from the gap between the screen bottom and the visible window frame,
   * converts it to dp, and sends a show or hide event only when that height changes.
   */
  private class NKOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    int previousKeypadHeightDp = 0;
    public void onGlobalLayout() {
      // only report keyboard changes while the messenger is showing
      if (_messengerEventListener != null && _accessorybarContainer != null) {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // Fallback screen height for platforms below API 21, taken from the root view.
        int screenHeight = rootView.getRootView().getHeight();

        // r.bottom is the position above soft keypad or device button.
        // if keypad is shown, the r.bottom is smaller than that before.
        int rViewBottom = r.bottom;

        // from API 21 onwards, use the display size as the screen height
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
          Display display = activity.getWindowManager().getDefaultDisplay();
          Point realSize = new Point();
          display.getSize(realSize);
          screenHeight = realSize.y;
        }

        // Example: screen height 2400 px and visible frame bottom 1500 px give 900 px, which is
        // 300 dp at density 3.0.
        int keypadHeight = screenHeight - rViewBottom;

        int keypadHeightDp = (int) (keypadHeight / density);
        // A gap above 100 dp that differs from the last pass counts as a keyboard showing, so
        // going from 300 to 250 dp sends a second keyboardDidShow with the new height; gaps of 100
        // dp or less never count.
        if (keypadHeightDp > 100 && keypadHeightDp != previousKeypadHeightDp) {

          // add the top bar's height in the estimation
          int topBarHeightPx = _accessorybarContainer.getChildAt(0).getHeight();
          int topBarHeightDp = (int) (topBarHeightPx / density);

          try {
            JSONObject msg = new JSONObject()
                .put("keyboardDidShow", true)
                .put("keyboardHeight", keypadHeightDp + topBarHeightDp);
            _messengerEventListener.onSuccess(msg);

            // try to resize the accessorybarcontainer
            _accessorybarContainer.getLayoutParams().height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
          } catch (JSONException e) {
            // ignore json exceptions since we're constructing here
          }
        } else if (keypadHeightDp != previousKeypadHeightDp && (previousKeypadHeightDp - keypadHeightDp) > 100) {
          try {
            JSONObject msg = new JSONObject()
                .put("keyboardDidHide", true);
            _messengerEventListener.onSuccess(msg);
          } catch (JSONException ignore) {
            // ignore json exceptions since we're constructing here
          }
        }
        // Holds the last keypad height in dp. It is updated on every pass while the messenger shows,
        // including passes that report nothing.
        previousKeypadHeightDp = keypadHeightDp;
      }
    }
  }
}
