/*
 * Connects MainActivity's view fields to views found under a source view and routes their clicks
 * to MainActivity's handler methods; unbind undoes both. Each required view is looked up by id,
 * cast to the field's type and stored on the target. The same view is also kept in a field here,
 * so its listeners can be removed later. Taps go through ButterKnife's DebouncingOnClickListener,
 * which drops a second tap that arrives before the first has been handled. The target is held
 * until unbind, which may run once; a second call throws.
 */
package com.elsatec.rackpro.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elsatec.rackpro.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared first in unbind, which checks it for null to detect a
   * repeated unbind.
   */
  private MainActivity target;

  /**
   * These views are kept only so unbind can detach the listeners set on them; the target's own
   * fields are cleared separately.
   */
  private View btnLockView;
  private View btnUnlockView;
  private View btnStartView;
  private View btnSecureView;
  private View btnEnginekillView;
  private View btnProximityView;
  private View btnSharekeyView;
  private View btnTrunkView;
  private View btnParkView;
  private View statusBarView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so each id below is searched for across the whole
    // activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is not in the layout, and the quoted text names the field
    // and method in that error message.
    view = Utils.findRequiredView(source, R.id.btnLock, "field 'btnLock' and method 'lockClick'");
    target.btnLock = Utils.castView(view, R.id.btnLock, "field 'btnLock'", Button.class);
    btnLockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lockClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnUnlock, "field 'btnUnlock' and method 'unlockClick'");
    target.btnUnlock = Utils.castView(view, R.id.btnUnlock, "field 'btnUnlock'", Button.class);
    btnUnlockView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.unlockClick();
      }
    });
    // The start button has two actions: a tap calls accPowerClick and a long press calls
    // startClick.
    view = Utils.findRequiredView(source, R.id.btnStart, "field 'btnStart', method 'accPowerClick', and method 'startClick'");
    target.btnStart = Utils.castView(view, R.id.btnStart, "field 'btnStart'", Button.class);
    btnStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.accPowerClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // startClick's return value decides whether the long press is consumed; if it returns
        // false, the view can also report a normal tap.
        return target.startClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSecure, "field 'btnSecurity' and method 'securityClick'");
    target.btnSecurity = Utils.castView(view, R.id.btnSecure, "field 'btnSecurity'", Button.class);
    btnSecureView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.securityClick();
      }
    });
    // Engine kill gets only a long-press listener, so a plain tap on it does nothing here.
    view = Utils.findRequiredView(source, R.id.btnEnginekill, "method 'engineKillClick'");
    target.btnEngineKill = Utils.castView(view, R.id.btnEnginekill, "field 'btnEngineKill'", Button.class);
    btnEnginekillView = view;
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.engineKillClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnProximity, "field 'btnProximity' and method 'proximityClick'");
    target.btnProximity = Utils.castView(view, R.id.btnProximity, "field 'btnProximity'", Button.class);
    btnProximityView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Unlike the other handlers, proximityClick receives the tapped view.
        target.proximityClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSharekey, "field 'btnShareKey' and method 'shareClick'");
    target.btnShareKey = Utils.castView(view, R.id.btnSharekey, "field 'btnShareKey'", Button.class);
    btnSharekeyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.shareClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnTrunk, "field 'btnTrunk' and method 'trunkClick'");
    target.btnTrunk = Utils.castView(view, R.id.btnTrunk, "field 'btnTrunk'", Button.class);
    btnTrunkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.trunkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPark, "field 'btnPark' and method 'parkClick'");
    target.btnPark = Utils.castView(view, R.id.btnPark, "field 'btnPark'", Button.class);
    btnParkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.parkClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.statusBar, "field 'status' and method 'statusClick'");
    target.status = Utils.castView(view, R.id.statusBar, "field 'status'", TextView.class);
    statusBarView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.statusClick();
      }
    });
    // These three are bound as fields only, with no listeners, so unbind just nulls them.
    target.CarName = Utils.findRequiredViewAsType(source, R.id.carName, "field 'CarName'", TextView.class);
    target.rssiText = Utils.findRequiredViewAsType(source, R.id.text_rssi, "field 'rssiText'", TextView.class);
    target.settings = Utils.findRequiredViewAsType(source, R.id.cars_detail, "field 'settings'", LinearLayout.class);
  }

  /**
   * Clears the bindings in a fixed order. The target reference is nulled first so a repeated call
   * fails at once. Then the target's view fields are cleared, then every listener set in the
   * constructor, including both the tap and long-press listeners of the start button.
   */
  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnLock = null;
    target.btnUnlock = null;
    target.btnStart = null;
    target.btnSecurity = null;
    target.btnEngineKill = null;
    target.btnProximity = null;
    target.btnShareKey = null;
    target.btnTrunk = null;
    target.btnPark = null;
    target.status = null;
    target.CarName = null;
    target.rssiText = null;
    target.settings = null;

    btnLockView.setOnClickListener(null);
    btnLockView = null;
    btnUnlockView.setOnClickListener(null);
    btnUnlockView = null;
    btnStartView.setOnClickListener(null);
    btnStartView.setOnLongClickListener(null);
    btnStartView = null;
    btnSecureView.setOnClickListener(null);
    btnSecureView = null;
    btnEnginekillView.setOnLongClickListener(null);
    btnEnginekillView = null;
    btnProximityView.setOnClickListener(null);
    btnProximityView = null;
    btnSharekeyView.setOnClickListener(null);
    btnSharekeyView = null;
    btnTrunkView.setOnClickListener(null);
    btnTrunkView = null;
    btnParkView.setOnClickListener(null);
    btnParkView = null;
    statusBarView.setOnClickListener(null);
    statusBarView = null;
  }
}
