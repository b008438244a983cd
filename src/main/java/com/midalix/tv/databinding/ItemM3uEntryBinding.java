/*
 * Data-binding class for the item_m3u_entry layout. It holds typed references to eight views of
 * one channel entry: the schedule button, progress bar, logo, channel layout and four text views.
 * The inflate overloads build the layout through ViewDataBinding.inflateInternal, and the bind
 * overloads wrap a view that is already inflated. Overloads without a component argument pass
 * DataBindingUtil's default component.
 */
package com.midalix.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.midalix.tv.R;

/**
 * Abstract, so callers obtain instances only through the static inflate and bind factories, which
 * return a concrete subclass.
 */
public abstract class ItemM3uEntryBinding extends ViewDataBinding {
  @NonNull
  public final Button btnShowSchedule;

  @NonNull
  public final ProgressBar channelProgressBar;

  @NonNull
  public final ImageView ivTvgLogo;

  @NonNull
  public final LinearLayout layoutChannel;

  @NonNull
  public final TextView tvChannelName;

  @NonNull
  public final TextView tvChannelNumber;

  @NonNull
  public final TextView tvCurrentProgram;

  @NonNull
  public final TextView tvGroupTitle;

  protected ItemM3uEntryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnShowSchedule, ProgressBar channelProgressBar, ImageView ivTvgLogo,
      LinearLayout layoutChannel, TextView tvChannelName, TextView tvChannelNumber,
      TextView tvCurrentProgram, TextView tvGroupTitle) {
    // Each view field is final and set once here, so its reference stays fixed for the life of the
    // binding.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnShowSchedule = btnShowSchedule;
    this.channelProgressBar = channelProgressBar;
    this.ivTvgLogo = ivTvgLogo;
    this.layoutChannel = layoutChannel;
    this.tvChannelName = tvChannelName;
    this.tvChannelNumber = tvChannelNumber;
    this.tvCurrentProgram = tvCurrentProgram;
    this.tvGroupTitle = tvGroupTitle;
  }

  @NonNull
  public static ItemM3uEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // When attachToRoot is true, the inflated layout is added to root; otherwise root is used only
    // to supply layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemM3uEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemM3uEntryBinding>inflateInternal(inflater, R.layout.item_m3u_entry, root, attachToRoot, component);
  }

  @NonNull
  public static ItemM3uEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemM3uEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent with attachToRoot false, so the inflated view is left detached and the
    // caller must add it to a container.
    return ViewDataBinding.<ItemM3uEntryBinding>inflateInternal(inflater, R.layout.item_m3u_entry, null, false, component);
  }

  public static ItemM3uEntryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemM3uEntryBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast narrows the ViewDataBinding returned by the base bind; the layout id is passed so
    // the view is treated as an item_m3u_entry root.
    return (ItemM3uEntryBinding)bind(component, view, R.layout.item_m3u_entry);
  }
}
