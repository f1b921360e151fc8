/*
 * A compound view that inflates a title, value and unit label into itself and exposes a setter for
 * each. Every constructor runs performInitialSetup, so the labels are bound before any setter can
 * be called. The numeric setValue formats to two decimals and reuses the string setter.
 */
package in.zalrelin.android.ethermine.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import in.zalrelin.android.ethermine.R;

public class PrimaryKpi extends FrameLayout {

    private TextView lblTitle, lblValue, lblUnit;

    public PrimaryKpi(@NonNull Context context) {
        super(context);
        performInitialSetup();
    }

    public PrimaryKpi(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        performInitialSetup();
    }

    public PrimaryKpi(@NonNull Context context, @Nullable AttributeSet attrs,
                      @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        performInitialSetup();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PrimaryKpi(@NonNull Context context, @Nullable AttributeSet attrs,
                      @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        performInitialSetup();
    }

    public void setTitle(String title) {
        lblTitle.setText(title);
    }

    public void setValue(String value) {
        lblValue.setText(value);
    }

    public void setUnit(String unit) {
        lblUnit.setText(unit);
    }

    @SuppressLint("DefaultLocale")
    public void setValue(double value) {
        // Rounds to two decimal places with the default locale, so 3.14159 shows as "3.14" and 2
        // as "2.00", with the decimal separator following the device locale.
        setValue(String.format("%.2f", value));
    }

    private void performInitialSetup() {
        // Inflated with this view as the attached root, so the layout's labels become children of
        // this FrameLayout and are found through the returned root.
        ViewGroup vg = (ViewGroup) LayoutInflater.from(getContext()).inflate(
                R.layout.view_kpi_primary, this, true);

        lblTitle = vg.findViewById(R.id.lblTitle);
        lblValue = vg.findViewById(R.id.lblValue);
        lblUnit = vg.findViewById(R.id.lblUnit);

        // A String android:tag set in XML is used as the initial title.
        if (getTag() instanceof String)
            lblTitle.setText((String) getTag());
    }
}
