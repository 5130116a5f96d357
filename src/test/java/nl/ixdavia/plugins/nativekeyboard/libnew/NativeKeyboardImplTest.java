/*
 * Exercises NativeKeyboardImpl under Robolectric. Each test builds an activity whose content is a
 * RelativeLayout holding one focusable host view, then inits the keyboard with them. It drives the
 * public calls and checks three things: the view tree, the input method state, and the messages a
 * recording listener collects. A shadow DecorView shrinks the window's visible frame to fake a
 * soft keyboard of any height. The main looper is idled by hand, so posted and delayed work runs
 * only when a test allows it. The helpers expect the messenger to be the content's second child,
 * added after the host view.
 */
package nl.ixdavia.plugins.nativekeyboard.libnew;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Registers the DecorView shadow for every test in the class, so the fake keyboard height affects
 * every visible-frame query.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeKeyboardImplTest.ShadowDecorViewWithKeyboard.class)
public class NativeKeyboardImplTest {

  /** Lowers the window's visible frame by the height of a soft keyboard that the test opens. */
  @Implements(className = "com.android.internal.policy.DecorView")
  public static class ShadowDecorViewWithKeyboard extends ShadowViewGroup {
    /**
     * Static because Robolectric creates the shadow instances itself. Zero means no keyboard, and
     * setUp resets it so a height never leaks into the next test.
     */
    static int keyboardHeightPx;

    @Implementation
    @Override
    protected void getWindowVisibleDisplayFrame(Rect rect) {
      // The real frame is filled first and then only its bottom moves up; for example, a bottom of
      // 800 with a 300 px keyboard becomes 500.
      super.getWindowVisibleDisplayFrame(rect);
      rect.bottom -= keyboardHeightPx;
    }
  }

  private Activity activity;
  private RelativeLayout content;
  private View hostView;
  private InputMethodManager inputMethodManager;
  /**
   * JUnit builds a new test instance per test, so each test starts with an unused keyboard and
   * empty event lists.
   */
  private final NativeKeyboardImpl nativeKeyboard = new NativeKeyboardImpl();
  private final List<String> events = new ArrayList<>();
  private final List<String> errors = new ArrayList<>();
  private final OnNativeKeyboardEventListener listener = new OnNativeKeyboardEventListener() {
    public void onSuccess(JSONObject message) {
      // String.valueOf turns a null message into "null", which is why expected lists contain
      // "null" for calls that succeed without a payload.
      events.add(String.valueOf(message));
    }

    public void onError(String message) {
      errors.add(message);
    }
  };

  @Before
  public void setUp() {
    ShadowDecorViewWithKeyboard.keyboardHeightPx = 0;
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    content = new RelativeLayout(activity);
    hostView = new View(activity);
    // Lets leaveField's requestFocus actually pull focus away from the messenger's field.
    hostView.setFocusableInTouchMode(true);
    content.addView(hostView, new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    activity.setContentView(content);
    inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    // Init runs after setContentView, so the bar that showMessenger adds lands at index 1 of
    // content, beside the host view.
    nativeKeyboard.init(activity, hostView);
  }

  private void idle() {
    // Runs only tasks already due; anything posted with a delay, like the 400 ms keyboard request,
    // waits until a test advances the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void showMessenger(String options) throws Exception {
    nativeKeyboard.showMessenger(new JSONObject(options), listener);
    idle();
  }

  private ViewGroup messengerBar() {
    // The content's child 1 is the messenger's container, and the bar is that container's first
    // child.
    return (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
  }

  private EditText field() {
    // Scans the bar for its EditText, whose index shifts with the buttons present: 1 with a left
    // button, 0 without.
    for (int i = 0; ; i++) {
      if (messengerBar().getChildAt(i) instanceof EditText) {
        return (EditText) messengerBar().getChildAt(i);
      }
    }
  }

  /**
   * Indexes follow bar order: with a left button the right button is at 2, and with only a right
   * button it is at 1.
   */
  private TextView button(int index) {
    return (TextView) messengerBar().getChildAt(index);
  }

  private void touch(View view) {
    // A down then an up at the same point, so the view's own touch handling performs the click.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
  }

  /** Moves focus back to the host view and closes the keyboard, as a user could. */
  private void leaveField() {
    hostView.requestFocus();
    inputMethodManager.hideSoftInputFromWindow(hostView.getWindowToken(), 0);
  }

  /**
   * The relayout lets layout listeners see the changed visible frame, and idling delivers whatever
   * events they post.
   */
  private void openKeyboard(int heightPx) {
    ShadowDecorViewWithKeyboard.keyboardHeightPx = heightPx;
    content.requestLayout();
    idle();
  }

  private void assertKeyboardInField() {
    assertTrue(field().hasFocus());
    assertTrue(shadowOf(inputMethodManager).isSoftInputVisible());
  }

  @Test
  public void showMessengerBuildsTheBarBesideTheHostView() throws Exception {
    nativeKeyboard.showMessenger(new JSONObject("{text:'Hello',placeholder:'Say something',placeholderColor:'#FF0000',"
        + "textColor:'#00FF00',textViewBackgroundColor:'#0000FF',backgroundColor:'#FFFF00',animated:true,showKeyboard:true,"
        + "leftButton:{value:'Left'},rightButton:{value:'Send'}}"), listener);
    // No idle has run yet, so the bar and its slide-in animation must be added synchronously.
    assertEquals(2, content.getChildCount());
    assertTrue(content.getChildAt(1).getAnimation() instanceof TranslateAnimation);
    // showKeyboard gives the field focus and the keyboard again after 400 ms.
    leaveField();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    assertKeyboardInField();
    // Five is the length of "Hello", so refocusing puts the caret at the end of the text.
    assertEquals(5, field().getSelectionStart());
    assertEquals("{\"ready\":true}", events.get(0));
    assertEquals("Left", button(0).getText().toString());
    assertEquals("Send", button(2).getText().toString());
    EditText field = field();
    assertEquals("Hello", field.getText().toString());
    assertEquals("Say something", field.getHint().toString());
    assertEquals(Color.RED, field.getCurrentHintTextColor());
    assertEquals(Color.GREEN, field.getCurrentTextColor());
    assertEquals(Color.BLUE, ((ColorDrawable) field.getBackground()).getColor());
    assertArrayEquals(new int[]{Color.YELLOW, Color.YELLOW}, ((GradientDrawable) messengerBar().getBackground()).getColors());
    GradientDrawable cursor = (GradientDrawable) field.getTextCursorDrawable();
    // The cursor color is fixed and does not follow the green textColor.
    assertEquals(0xFF444444, cursor.getColor().getDefaultColor());
  }

  @Test
  public void buttonsShowTextAndIconsInTheAssetFonts() throws Exception {
    showMessenger("{leftButton:{type:'fa',value:'no-such-icon'},"
        + "rightButton:{type:'fontawesome',value:'fa-paper-plane',color:'#FF0000'}}");
    assertEquals("\uf1d9", button(0).getText().toString());
    assertEquals("\uf1d8", button(2).getText().toString());
    assertEquals(Color.RED, button(2).getCurrentTextColor());
    assertEquals("fonts/fontawesome-webfont.ttf", shadowOf(button(2).getTypeface()).getFontDescription().getFamilyName());
    // The unknown icon still leaves the left button with a character, and exactly one error names
    // the resource the code looked for.
    assertEquals(1, errors.size());
    assertTrue(errors.get(0).startsWith("Could not find fontawesome resource fa_no_such_icon"));

    // The bar must be hidden before showing again, since a second show reports "Already showing".
    nativeKeyboard.hideMessenger(new JSONObject(), listener);
    showMessenger("{leftButton:{type:'ion',value:'\uf100'},rightButton:{type:'text',value:'Send',textStyle:'bold'}}");
    assertEquals("\uf100", button(0).getText().toString());
    assertEquals("fonts/ionicons.ttf", shadowOf(button(0).getTypeface()).getFontDescription().getFamilyName());
    assertEquals(Typeface.BOLD, button(2).getTypeface().getStyle());
    // Still one error, so a raw ion character and a bold text button report nothing.
    assertEquals(1, errors.size());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void typingReportsTextAndHeightAndFadesTheRightButton() throws Exception {
    showMessenger("{rightButton:{value:'Send'}}");
    TextView rightButton = button(1);
    // The right button stays invisible while the field is empty.
    assertEquals(View.INVISIBLE, rightButton.getVisibility());
    openKeyboard(300);

    field().setText("Hi");
    idle();
    assertEquals(View.VISIBLE, rightButton.getVisibility());
    int height = field().getHeight();
    int bottom = field().getBottom();
    events.clear();
    String longText = "Hello there ".repeat(40);
    field().setText(longText);
    idle();
    int grownHeight = field().getHeight();
    assertTrue(grownHeight > height);
    assertEquals(List.of("{\"textChanged\":\"" + longText + "\"}",
        "{\"contentHeight\":" + grownHeight + ",\"contentHeightDiff\":" + (field().getBottom() - bottom) + "}"), events);

    field().setText("");
    // No idle runs here, so only the synchronous text event is checked, as the third entry; the
    // button hides at once.
    assertEquals("{\"textChanged\":\"\"}", events.get(2));
    assertEquals(View.INVISIBLE, rightButton.getVisibility());
  }

  @Test
  public void rightButtonAndDoneSendTheText() throws Exception {
    showMessenger("{rightButton:{value:'Send'}}");
    // Gives the activity a current focus, as on a device after typing, before the keyboard is
    // hidden.
    shadowOf(activity).setCurrentFocus(field());
    field().setText("Hello");
    events.clear();
    touch(button(1));
    // The send event comes first, then clearing the field reports empty text; afterwards the
    // keyboard is closed and the host view has focus.
    assertEquals(List.of("{\"messengerRightButtonPressed\":true,\"text\":\"Hello\"}", "{\"textChanged\":\"\"}"), events);
    assertEquals("", field().getText().toString());
    assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
    assertTrue(hostView.hasFocus());

    // Empty text is not sent.
    events.clear();
    touch(button(1));
    assertEquals(List.of(), events);

    field().setText("Bye");
    events.clear();
    field().onEditorAction(EditorInfo.IME_ACTION_DONE);
    // Done sends through the same path but reports messengerRightButtonPressed as false.
    assertEquals("{\"messengerRightButtonPressed\":false,\"text\":\"Bye\"}", events.get(0));

    nativeKeyboard.hideMessenger(new JSONObject(), listener);
    showMessenger("{keepOpenAfterSubmit:true,rightButton:{value:'Send'}}");
    shadowOf(activity).setCurrentFocus(field());
    field().setText("Again");
    touch(button(1));
    assertTrue(events.contains("{\"messengerRightButtonPressed\":true,\"text\":\"Again\"}"));
    // With keepOpenAfterSubmit, the field keeps focus and the keyboard stays open after sending.
    assertKeyboardInField();
  }

  @Test
  public void leftButtonReportsUnlessDisabledByText() throws Exception {
    showMessenger("{leftButton:{value:'Left',disabledWhenTextEntered:true}}");
    events.clear();
    touch(button(0));
    assertEquals(List.of("{\"messengerLeftButtonPressed\":true}"), events);
    field().setText("x");
    touch(button(0));
    // Once text is entered the press is ignored, so only the first event remains.
    assertEquals(1, events.size());
  }

  @Test
  public void maxCharsRefusesInputOnceTheFieldIsFull() throws Exception {
    showMessenger("{maxChars:3}");
    // A paste past the limit keeps only what fits.
    for (String letters : new String[]{"a", "bcd", "e"}) {
      field().append(letters);
    }
    // "bcd" contributes only "bc" to reach the three-character limit, and "e" is refused entirely.
    assertEquals("abc", field().getText().toString());
  }

  @Test
  public void updateMessengerSetsTextCaretAndKeyboard() throws Exception {
    showMessenger("{rightButton:{value:'Send'}}");
    events.clear();
    nativeKeyboard.updateMessenger(new JSONObject("{text:'Hello'}"), listener);
    nativeKeyboard.updateMessenger(new JSONObject("{caretIndex:2}"), listener);
    nativeKeyboard.updateMessenger(new JSONObject("{caretIndex:6}"), listener);
    idle();
    // Setting text reports textChanged before that call's own null success. Index 6 exceeds the
    // five-character length and leaves the caret at 2.
    assertEquals(List.of("{\"textChanged\":\"Hello\"}", "null", "null", "null"), events.subList(0, 4));
    assertEquals("Hello", field().getText().toString());
    assertEquals(2, field().getSelectionStart());

    leaveField();
    nativeKeyboard.updateMessenger(new JSONObject("{showKeyboard:true}"), listener);
    idle();
    assertKeyboardInField();
    // Reopening the keyboard keeps the caret where updateMessenger left it.
    assertEquals(2, field().getSelectionStart());
  }

  @Test
  public void hideMessengerRemovesTheBarAndTheKeyboard() throws Exception {
    showMessenger("{showKeyboard:true}");
    shadowOf(activity).setCurrentFocus(field());
    nativeKeyboard.hideMessenger(new JSONObject(), listener);
    // The keyboard request that showKeyboard delays finds no bar.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    // A non-animated hide removes the bar at once, and the delayed keyboard request then finds
    // nothing to focus.
    assertEquals(1, content.getChildCount());
    assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());

    showMessenger("{}");
    nativeKeyboard.hideMessenger(new JSONObject("{animated:true}"), listener);
    // An animated hide leaves the bar in place until the slide ends.
    assertEquals(2, content.getChildCount());
    shadowOf(Looper.getMainLooper()).runOneTask();
    // As on a device, the view's handler delivers the started slide's end.
    content.getChildAt(1).getAnimation().setListenerHandler(new Handler(Looper.getMainLooper()));
    // A second hide while the slide runs.
    nativeKeyboard.hideMessenger(new JSONObject("{animated:true}"), listener);
    idle();
    assertEquals(1, content.getChildCount());
    // Both animated hides succeed with null, neither reports "Already hidden", and the bar is
    // removed exactly once.
    assertEquals(List.of("{\"ready\":true}", "null", "{\"ready\":true}", "null", "null"), events);
  }

  @Test
  public void messengerKeyboardShowsAndHidesOnDemand() throws Exception {
    showMessenger("{text:'Hi'}");
    leaveField();
    events.clear();
    nativeKeyboard.showMessengerKeyboard(listener);
    idle();
    assertKeyboardInField();
    shadowOf(activity).setCurrentFocus(field());
    nativeKeyboard.hideMessengerKeyboard(listener);
    idle();
    assertFalse(shadowOf(inputMethodManager).isSoftInputVisible());
    // Each on-demand call reports a null success.
    assertEquals(List.of("null", "null"), events);
  }

  @Test
  public void keyboardOpeningAndClosingIsReported() throws Exception {
    showMessenger("{rightButton:{value:'Send'}}");
    events.clear();
    openKeyboard(300);
    openKeyboard(0);
    // The bar now fills its parent, so its height counts in the keyboard's.
    openKeyboard(250);
    assertEquals(List.of("{\"keyboardDidShow\":true,\"keyboardHeight\":300}", "{\"keyboardDidHide\":true}",
        "{\"keyboardDidShow\":true,\"keyboardHeight\":" + (250 + messengerBar().getHeight()) + "}"), events);
  }

  @Test
  public void callsThatDoNotFitTheBarsStateReportErrors() throws Exception {
    nativeKeyboard.hideMessenger(new JSONObject(), listener);
    nativeKeyboard.updateMessenger(new JSONObject(), listener);
    nativeKeyboard.showMessengerKeyboard(listener);
    nativeKeyboard.hideMessengerKeyboard(listener);
    showMessenger("{textColor:'greenish'}");
    showMessenger("{}");
    showMessenger("{}");
    // Each call that does not fit the bar's state reports its own error. A bad color leaves no
    // bar, so the next show succeeds and only the third reports "Already showing".
    assertEquals(List.of("Already hidden", "Call 'showMessenger' first.",
        "Call 'showMessenger' first. You can use this method to give focus back to the messenger once its lost.",
        "Keyboard wasn't showing.", "Unknown color", "Already showing"), errors);
  }
}
