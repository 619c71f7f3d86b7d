package no.dorrivex.battery.app.v2.util;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * View and text shortcuts.
 */
public final class S {

    private S() {
    }

    public static void setText(Fragment fragment, @IdRes int viewId, String text) {
        TextView textView = fragment.requireView().findViewById(viewId);
        textView.setText(text);
    }

    public static void setImageRes(Activity activity, @IdRes int viewId, @DrawableRes int drawableId) {
        ImageView imageView = activity.findViewById(viewId);
        imageView.setImageResource(drawableId);
    }

    public static String getTimeString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
