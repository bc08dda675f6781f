/*
 * Inflates or wraps the face-detection layout and exposes its child views as typed fields. Both
 * inflate overloads inflate the layout, optionally add it to a parent, and hand the root to bind.
 * bind resolves every required child by id before building the binding, and the first one not
 * found aborts with an exception that names that resource. getRoot returns the same root view that
 * bind received, cast to ConstraintLayout.
 */
package com.lib.ekyc.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lib.ekyc.R;
import com.lib.ekyc.presentation.utils.face.common.CameraSourcePreview;
import com.lib.ekyc.presentation.utils.face.common.GraphicOverlay;

public final class ActivityFaceDetectionOkBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout bottomBar;

  @NonNull
  public final Button button;

  @NonNull
  public final CameraSourcePreview camera;

  @NonNull
  public final Button captureBtn;

  @NonNull
  public final ProgressBar faceFrame;

  @NonNull
  public final GraphicOverlay faceOverlay;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView perintah;

  @NonNull
  public final AppCompatImageView preview;

  @NonNull
  public final TextView textView;

  private ActivityFaceDetectionOkBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomBar, @NonNull Button button,
      @NonNull CameraSourcePreview camera, @NonNull Button captureBtn,
      @NonNull ProgressBar faceFrame, @NonNull GraphicOverlay faceOverlay,
      @NonNull TextView message, @NonNull TextView perintah, @NonNull AppCompatImageView preview,
      @NonNull TextView textView) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.button = button;
    this.camera = camera;
    this.captureBtn = captureBtn;
    this.faceFrame = faceFrame;
    this.faceOverlay = faceOverlay;
    this.message = message;
    this.perintah = perintah;
    this.preview = preview;
    this.textView = textView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFaceDetectionOkBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload: the view is inflated with no parent and is not attached, so the root
    // receives no layout params generated from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceDetectionOkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and adding the view is done by hand below.
    // Passing parent still lets the inflater build layout params for the root. If attachToParent
    // is true, parent must be non-null, or addView is called on null.
    View root = inflater.inflate(R.layout.activity_face_detection_ok, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFaceDetectionOkBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Labeled block: each step stores its id in id before searching, so a break leaves id holding
    // the first missing view's id. For example, if camera is absent, id equals R.id.camera, and
    // the checks for captureBtn through textView never run.
    missingId: {
      id = R.id.bottomBar;
      ConstraintLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.button;
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.camera;
      CameraSourcePreview camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.captureBtn;
      Button captureBtn = ViewBindings.findChildViewById(rootView, id);
      if (captureBtn == null) {
        break missingId;
      }

      id = R.id.faceFrame;
      ProgressBar faceFrame = ViewBindings.findChildViewById(rootView, id);
      if (faceFrame == null) {
        break missingId;
      }

      id = R.id.faceOverlay;
      GraphicOverlay faceOverlay = ViewBindings.findChildViewById(rootView, id);
      if (faceOverlay == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.perintah;
      TextView perintah = ViewBindings.findChildViewById(rootView, id);
      if (perintah == null) {
        break missingId;
      }

      id = R.id.preview;
      AppCompatImageView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      // The cast requires rootView itself to be a ConstraintLayout; any other root type fails here
      // with a ClassCastException after all children were found.
      return new ActivityFaceDetectionOkBinding((ConstraintLayout) rootView, bottomBar, button,
          camera, captureBtn, faceFrame, faceOverlay, message, perintah, preview, textView);
    }
    // Turns the numeric id into its full resource name, so the error message identifies the view
    // that is missing from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
