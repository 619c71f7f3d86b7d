/*
 * Base for fragments that must be hosted by a BaseActivity: onAttach keeps the host in activity or
 * throws a RuntimeException, so subclasses can use activity from then on, and showToast forwards
 * to it.
 */
package no.dorrivex.battery.app.v2.fragment;

import android.content.Context;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import no.dorrivex.battery.app.v2.activity.BaseActivity;

public abstract class BaseFragment extends Fragment {

    protected BaseActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        } else {
            throw new RuntimeException("请在BaseActivity实例中使用");
        }
    }


    /**
     * Returns null while the fragment has no view, e.g. before onCreateView or after its view is
     * destroyed.
     */
    public <T extends View> T findViewById(@IdRes int viewId) {
        if (getView() != null) {
            return getView().findViewById(viewId);
        }
        return null;
    }


     /**
     * Toast显示消息
     * @param message 消息
     */
    public void showToast(Object message) {
     activity.showToast(message);
    }
}
