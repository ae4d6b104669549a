/*
 * A dialog base class that puts a title bar, a subclass-supplied body, an optional checkbox and
 * negative/positive buttons into one shared frame, and passes user actions on to listeners. The
 * constructor only stores settings. onCreate inflates the frame, looks up its views, applies the
 * title, checkbox label and button mode, and then inflates the body, handing the container to
 * onContentReady. A button click reports requestCode and BUTTON_NEGATIVE or BUTTON_POSITIVE to
 * OnDialogActionListener and then dismisses. The dismiss listener clears every listener before
 * onDialogDismissed runs, so no listener callbacks arrive after that. The setters that touch views
 * do nothing until onCreate has run, because the view fields stay null until then.
 */
package net.brabevel.callmanager.dialog2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.brabevel.callmanager.R;

public abstract class BaseDialog extends AlertDialog implements View.OnClickListener {
    protected OnDialogActionListener actionListener = null;
    protected DialogCallback dialogCallback = null;
    protected OnCheckChangedListener checkListener = null;
    protected OnOutsideTouchListener outsideTouchListener = null;
    private RelativeLayout topContainer = null;
    private LinearLayout bottomContainer = null;
    private LinearLayout contentsContainer = null;
    private LinearLayout bodyContainer = null;
    private FrameLayout optionalFrame = null;
    private FrameLayout negativeButton = null;
    private FrameLayout positiveButton = null;
    private CheckBox checkBox = null;
    private TextView negativeText = null;
    private TextView positiveText = null;
    private FrameLayout spareFrame = null;
    private TextView spareText = null;
    private TextView titleText = null;
    /**
     * Mirrors the checkbox state through the checked-change listener set in initViews; isChecked
     * reads it.
     */
    private boolean checked = false;
    /**
     * Passed back unchanged in onButtonClick so one listener can tell several dialogs apart.
     */
    protected int requestCode = -1;
    // -1: no buttons, 0: negative and positive, 1: positive only
    protected int buttonMode = 0;
    /**
     * A negative value means no body is inflated, since setContentLayout skips layoutId below
     * zero.
     */
    protected int contentLayoutId = -1;
    protected String title = "";
    /**
     * An empty label hides the checkbox in initViews, and setCheckBoxText leaves its text
     * unchanged.
     */
    protected String checkBoxLabel = "";

    /**
     * Receives the contents container holding the inflated body, not the inflated view itself. It
     * is not called if inflation throws.
     */
    public abstract void onContentReady(View rootView);

    public abstract void onDialogCancelled();

    public abstract void onDialogDismissed();

    public interface DialogCallback {
    }

    public interface OnDialogActionListener {
        void onBack();

        void onButtonClick(int requestCode, int result);
    }

    public interface OnCheckChangedListener {
        void onCheckChanged(boolean checked);
    }

    public interface OnOutsideTouchListener {
        void onOutsideTouch();
    }

    public BaseDialog(Context context, int requestCode, int contentLayoutId, String title, int buttonMode, String checkLabel, OnDialogActionListener actionListener, OnCheckChangedListener checkListener) {
        super(context);
        this.requestCode = requestCode;
        this.contentLayoutId = contentLayoutId;
        this.title = title;
        this.buttonMode = buttonMode;
        this.checkBoxLabel = checkLabel;
        this.actionListener = actionListener;
        this.checkListener = checkListener;
    }

    /**
     * Event coordinates are relative to the window, and a point counts as outside only past the
     * decor bounds plus the window touch slop. With slop 16 and width 300, x = -10 and x = 310 are
     * inside, while x = -20 and x = 317 are outside.
     */
    private boolean isTouchOutside(Context context, MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        View decorView = getWindow().getDecorView();
        return x < (-slop) || y < (-slop) || x > decorView.getWidth() + slop || y > decorView.getHeight() + slop;
    }

    /**
     * Dropping all four references stops any callback after dismissal and keeps the dialog from
     * holding on to its callers.
     */
    private void clearListeners() {
        if (this.actionListener != null) {
            this.actionListener = null;
        }
        if (this.dialogCallback != null) {
            this.dialogCallback = null;
        }
        if (this.checkListener != null) {
            this.checkListener = null;
        }
        if (this.outsideTouchListener != null) {
            this.outsideTouchListener = null;
        }
    }

    /**
     * Must run after setContentView. The checkbox is used without a null check, while the top and
     * bottom containers may be absent from the layout.
     */
    private void initViews() {
        this.topContainer = findViewById(R.id.top_container);
        this.bodyContainer = findViewById(R.id.body_container);
        this.bottomContainer = findViewById(R.id.bottom_container);
        this.contentsContainer = findViewById(R.id.contents_container);
        this.checkBox = findViewById(R.id.checkbox);
        this.checkBox.setOnClickListener(this);
        if (this.checkBoxLabel.isEmpty()) {
            this.checkBox.setVisibility(View.GONE);
        } else {
            this.checkBox.setVisibility(View.VISIBLE);
        }
        // CompoundButton toggles its state, firing this listener, before its click listener runs,
        // so onClick's checkbox case already reads the new value through isChecked.
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                BaseDialog.this.setChecked(isChecked);
            }
        });
        if (this.topContainer != null) {
            // Taps on the header reach onClick, whose default case ignores them.
            this.topContainer.setOnClickListener(this);
            this.titleText = this.topContainer.findViewById(R.id.tv_title);
        }
        if (this.bottomContainer != null) {
            this.negativeButton = findViewById(R.id.btn_negative);
            this.negativeText = findViewById(R.id.tv_negative);
            if (this.negativeButton != null) {
                this.negativeButton.setOnClickListener(this);
            }
            this.positiveButton = findViewById(R.id.btn_positive);
            this.positiveText = findViewById(R.id.tv_positive);
            if (this.positiveButton != null) {
                this.positiveButton.setOnClickListener(this);
                // In mode 1 only the positive button is shown, so it gets the outer margin on both
                // sides to sit inset alone in the bar.
                if (this.buttonMode == 1) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.positiveButton.getLayoutParams();
                    if (params != null) {
                        params.rightMargin = params.leftMargin = getContext().getResources().getDimensionPixelSize(R.dimen.dialog_outer_margin);
                        this.positiveButton.setLayoutParams(params);
                    }
                }
            }
        }
    }

    protected void setContentLayout(int layoutId) {
        if (layoutId >= 0) {
            try {
                // With no parent given, the root's layout_ attributes are not applied, and the
                // view gets the container's default layout params. Any failure is printed and
                // skips onContentReady.
                View contentsView = LayoutInflater.from(getContext()).inflate(layoutId, null);
                this.contentsContainer.addView(contentsView);
                onContentReady(this.contentsContainer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setTitleText(String title) {
        // A null or empty title keeps whatever text the layout defines.
        if (this.titleText != null && !TextUtils.isEmpty(title)) {
            this.titleText.setText(title);
        }
    }

    public void setBottomVisible(boolean visible) {
        if (this.bottomContainer != null) {
            this.bottomContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Mode -1 hides the whole bottom bar. Mode 1 passes false to setNegativeVisible and any
     * other mode passes true; the positive button is always made visible.
     */
    public void setButtonMode(int mode) {
        this.buttonMode = mode;
        setBottomVisible(mode != -1);
        setNegativeVisible(mode != 1);
        setPositiveVisible(true);
    }

    public void setCheckBoxText(String label) {
        if (this.checkBox != null && !TextUtils.isEmpty(label)) {
            this.checkBox.setText(label);
        }
    }

    /**
     * Records the value only and does not change the checkbox widget.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setNegativeVisible(boolean visible) {
        if (this.negativeButton != null) {
            this.negativeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setPositiveVisible(boolean visible) {
        if (this.positiveButton != null) {
            this.positiveButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * onBack fires first. If the dialog is cancelable, super then cancels it, which runs
     * onDialogCancelled and then the dismiss listener that clears the listeners.
     */
    public void onBackPressed() {
        if (this.actionListener != null) {
            this.actionListener.onBack();
        }
        super.onBackPressed();
    }

    /**
     * Negative reports BUTTON_NEGATIVE and positive reports BUTTON_POSITIVE. Both then dismiss,
     * which clears the listeners.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_negative:
                if (this.actionListener != null) {
                    this.actionListener.onButtonClick(this.requestCode, BUTTON_NEGATIVE);
                }
                dismiss();
                return;
            case R.id.btn_positive:
                if (this.actionListener != null) {
                    this.actionListener.onButtonClick(this.requestCode, BUTTON_POSITIVE);
                }
                dismiss();
                return;
            // Reports the state already updated by the checked-change listener.
            case R.id.checkbox:
                if (this.checkListener != null) {
                    this.checkListener.onCheckChanged(isChecked());
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * The order matters: the frame must be set before initViews finds views, setButtonMode needs
     * the found buttons, and the body is inflated last so onContentReady sees a fully configured
     * frame.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent window background lets the layout's own drawables define the dialog's
        // visible shape.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_base_layout);
        initViews();
        setTitleText(this.title);
        setCheckBoxText(this.checkBoxLabel);
        setButtonMode(this.buttonMode);
        setContentLayout(this.contentLayoutId);
        // The platform no longer cancels on outside touches; onTouchEvent handles them instead, as
        // a dismiss rather than a cancel.
        setCanceledOnTouchOutside(false);
        // Listeners are cleared before onDialogDismissed, so a subclass cannot reach them there.
        // Exceptions from this sequence are swallowed.
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                try {
                    BaseDialog.this.clearListeners();
                    BaseDialog.this.onDialogDismissed();
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
        });
        // Runs for back presses and cancel() calls. The dismiss listener runs afterwards as well.
        setOnCancelListener(new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                BaseDialog.this.onDialogCancelled();
            }
        });
    }

    /**
     * Only a press (ACTION_DOWN) outside the window counts. With no outside listener
     * the dialog dismisses; false is returned either way.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // peekDecorView returns null rather than creating a decor view, so touches before a window
        // exists are ignored.
        if (!isShowing() || event.getAction() != MotionEvent.ACTION_DOWN || !isTouchOutside(getContext(), event) || getWindow().peekDecorView() == null) {
            return false;
        }
        if (this.outsideTouchListener != null) {
            this.outsideTouchListener.onOutsideTouch();
        } else {
            dismiss();
        }
        return false;
    }

    /**
     * Sets the custom title view rather than the window title, and does nothing before onCreate.
     */
    public void setTitle(int resId) {
        if (this.titleText != null) {
            this.titleText.setText(resId);
        }
    }
}
