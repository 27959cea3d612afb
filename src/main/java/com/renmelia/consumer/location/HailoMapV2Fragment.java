/*
 * Wraps the Play services map fragment so that camera movement reaches MapCallbacks as move-start,
 * dragging and settled-center events. Touches arrive through TouchLayout at onTouch, and camera
 * changes arrive at onCameraChange. Both record lastCenter and post message 1 with a 50 ms delay
 * to CameraHandler, which checks lastCenter against a fresh reading with
 * MapGeometry.isWithinZoomTolerance. It then either reports the settled center or records the new
 * one and posts itself again. The flags touching, cameraLocked and animatingCamera are shared by
 * all these paths. Callers reach the map through whenMapReady, which runs at once or after
 * getMapAsync delivers the map.
 */
package com.renmelia.consumer.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.renmelia.consumer.utils.MapGeometry;
import com.renmelia.consumer.utils.WeakHandler;

public class HailoMapV2Fragment extends SupportMapFragment implements View.OnTouchListener, GoogleMap.OnCameraChangeListener {
	private GoogleMap googleMap = null;
	private MapCallbacks callbacks = null;
	/**
	 * Holds at most one waiting callback; a second whenMapReady call before the map loads replaces
	 * the first, which then never runs.
	 */
	private OnMapReadyCallback pendingReadyCallback = null;

	/**
	 * Starts at (0, 0) until the map is ready; this is the point the settle check measures
	 * movement against.
	 */
	private LatLng lastCenter = new LatLng(0, 0);

	private TouchLayout container;
	private View contentView;

	/**
	 * touching lasts from ACTION_DOWN to ACTION_UP or CANCEL. cameraLocked lasts from
	 * onMoveStarted to onCenterChanged, so each move is reported once. animatingCamera lasts while
	 * a CameraUpdateBuilder animation runs.
	 */
	private boolean touching = false;
	private boolean cameraLocked = false;
	private boolean animatingCamera = false;

	// Message 1 checks whether the map center has settled
	private final Handler handler = new CameraHandler(this, Looper.getMainLooper());

	public void setCallbacks(MapCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/**
	 * Invoke callback immediately if the map is available, or store it for when the map loads.
	 */
	public void whenMapReady(OnMapReadyCallback callback) {
		this.pendingReadyCallback = callback;
		applyPendingCallback();
	}

	/**
	 * Runs the callback, if there is one pending, and the Map is available.
	 */
	private void applyPendingCallback() {
		if (pendingReadyCallback != null && googleMap != null) {
			pendingReadyCallback.onMapReady(googleMap);
			pendingReadyCallback = null;
		}
	}

	/**
	 * Invalidates the map view.
	 */
	public void invalidateView() {
		if (contentView != null) {
			contentView.invalidate();
		}
	}

	public CameraUpdateBuilder newCameraUpdate(CameraUpdate cameraUpdate) {
		return new CameraUpdateBuilder(cameraUpdate);
	}

	@Override
	public View getView() {
		// Returns the inner map view, not the TouchLayout that onCreateView hands to the
		// framework; scheduleCameraCheck posts to this view.
		return contentView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView != null) {
			contentView.setOnTouchListener(this);
			setupMap();

			this.container = new TouchLayout(getActivity(), contentView, this);
			this.container.addView(contentView);
		}
		// Stays null if the superclass made no view, because the wrapper is only built around a
		// real map view.
		return this.container;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops a pending settle check so none runs against a destroyed fragment.
		handler.removeMessages(1);
	}

    /**
     * Requests the map asynchronously and listens for its camera changes
     */
    private void setupMap() {
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                HailoMapV2Fragment.this.googleMap = googleMap;
                if (googleMap.b() != null) {
                    lastCenter = googleMap.b().a;
                }
                // The listener is set before the pending callback runs, so camera moves made by
                // that callback are already tracked.
                googleMap.setOnCameraChangeListener(HailoMapV2Fragment.this);
                applyPendingCallback();
            }
        });
    }

	@Override
	public void onCameraChange(CameraPosition camPos) {
		if (camPos != null && b() != null) {
			// Changes within tolerance are ignored. A larger change cancels the pending check,
			// reports a move start if none was reported, and posts a new check unless a touch or
			// animation is under way; those post their own check when they end.
			if (!MapGeometry.isWithinZoomTolerance(lastCenter, camPos.a, camPos.b)) {
				handler.removeMessages(1);
				if (!cameraLocked) {
					pauseCameraSync();
				}

				lastCenter = b().b() != null ? b().b().a : camPos.a;
				if (!touching && !animatingCamera) {
					handler.sendEmptyMessageDelayed(1, 50);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (b() != null && b().b() != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastCenter = b().b().a;
				touching = true;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touching = false;
				lastCenter = b().b().a;
				handler.removeMessages(1);
				handler.sendEmptyMessageDelayed(1, 50);
				break;
			case MotionEvent.ACTION_MOVE:
				// While dragging, a check is posted only if none is pending, so a steady stream of
				// moves does not keep pushing it back. setCallbacks must be called before the
				// first touch, since callbacks is used here without a null check.
				if (!handler.hasMessages(1)) {
					lastCenter = b().b().a;
					handler.sendEmptyMessageDelayed(1, 50);
				}
				callbacks.onDragging();
				break;
			}
		}
		// Returning false leaves the event unconsumed, so TouchLayout still passes it on and the
		// map keeps handling its gestures.
		return false;
	}

	private void pauseCameraSync() {
		callbacks.onMoveStarted();
		cameraLocked = true;
	}

	private void resumeCameraSync() {
		callbacks.onCenterChanged(b().b().a);
		cameraLocked = false;
	}

	private void scheduleCameraCheck() {
		lastCenter = b().b().a;
		if (getView() != null) {
			// Posting to the view runs this after the current camera update has been applied.
			getView().post(new Runnable() {
				@Override
				public void run() {
					if (!cameraLocked) {
						pauseCameraSync();
					}
					if (!touching && !animatingCamera && !handler.hasMessages(1)) {
						handler.sendEmptyMessageDelayed(1, 50);
					}
				}
			});
		}
	}

	private static final class CameraHandler extends WeakHandler<HailoMapV2Fragment> {

		public CameraHandler(HailoMapV2Fragment object, Looper looper) {
			super(object, looper);
		}

		@Override
		public void handleMessage(Message msg) {
			HailoMapV2Fragment view = getTarget();
            // Reports the settled center only when the map is within tolerance of lastCenter, a
            // move start was reported, and nothing is touching or animating. Otherwise it reports
            // a move start if the map moved without one. While locked and idle, it records the new
            // center and checks again in 50 ms, so polling stops once the center settles or a
            // touch or animation takes over.
            if (view != null && view.b() != null) {
                boolean similar = MapGeometry.isWithinZoomTolerance(view.lastCenter,
                        view.b().b().a, view.b().b().b);
                if (similar && view.cameraLocked && !view.touching && !view.animatingCamera) {
                    view.resumeCameraSync();
                } else {
                    if (!similar && !view.cameraLocked) {
                        view.pauseCameraSync();
                    }
                    if (view.cameraLocked && !view.touching && !view.animatingCamera) {
                        view.lastCenter = view.b().b().a;
                        sendEmptyMessageDelayed(1, 50);
                    }
                }
            }
		}
	}

	/**
	 * The flag passed to executeWithAnimate or executeUpdateWithAnimate decides whether the camera
	 * animates, and execute always moves without animation. The animate field only decides whether
	 * scheduleCameraCheck runs afterwards.
	 */
	public class CameraUpdateBuilder {
		private CameraUpdate cameraUpdate = null;
		private boolean animate = true;
		/**
		 * Any value of zero or less uses animateCamera without a duration.
		 */
		private int duration = -1;
		private GoogleMap.CancelableCallback callback = null;
		/**
		 * Whether an animation finishes or is cancelled, this clears animatingCamera and posts a
		 * settle check unless a touch is active. It then forwards the same event to the caller's
		 * callback.
		 */
		private GoogleMap.CancelableCallback internalCallback = new GoogleMap.CancelableCallback() {

			@Override
			public void a() {
				finishAnimation();
				if (callback != null) {
					callback.a();
				}
			}

			@Override
			public void b() {
				finishAnimation();
				if (callback != null) {
					callback.b();
				}
			}

			private void finishAnimation() {
				animatingCamera = false;
				if (!touching) {
					handler.sendEmptyMessageDelayed(1, 50);
				}
			}
		};

		public CameraUpdateBuilder(CameraUpdate cameraUpdate) {
			this.cameraUpdate = cameraUpdate;
		}

        public CameraUpdateBuilder withAnimate(boolean animate) {
            this.animate = animate;
            return this;
        }

        public CameraUpdateBuilder withDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public CameraUpdateBuilder withCallback(GoogleMap.CancelableCallback callback) {
            this.callback = callback;
            return this;
        }

        public void execute() {
            executeUpdate(cameraUpdate);
        }

        public void executeUpdate(CameraUpdate cameraUpdate) {
            executeUpdateWithAnimate(cameraUpdate, false);
        }

        public void executeWithAnimate(boolean animateFlag) {
            executeUpdateWithAnimate(cameraUpdate, animateFlag);
        }

        public void executeUpdateWithAnimate(CameraUpdate cameraUpdate, boolean animateFlag) {
            this.cameraUpdate = cameraUpdate;
            GoogleMap map = b();
            if (map != null) {
                if (animateFlag) {
                    if (duration > 0) {
                        map.animateCamera(cameraUpdate, duration, internalCallback);
                    } else {
                        map.animateCamera(cameraUpdate, internalCallback);
                    }
                    animatingCamera = true;
                } else {
                    map.a(cameraUpdate);
                }
                if (animate) {
                    scheduleCameraCheck();
                }
            }
        }
    }

	@SuppressLint("ViewConstructor")
	private static class TouchLayout extends FrameLayout {
		private View.OnTouchListener listener;
		private View target;

		public TouchLayout(Context context, View target, View.OnTouchListener listener) {
			super(context);
			this.listener = listener;
			this.target = target;
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			return listener.onTouch(target, ev) || super.dispatchTouchEvent(ev);
		}
	}
}
