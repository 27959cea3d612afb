/*
 * Drives the app's map: it places, moves and removes the pickup, destination, snap, floor,
 * favourite, driver, blinking-car and debug markers, draws debug city circles, and moves, fits and
 * pads the camera. Map work is wrapped in a MapReadyAction and passed to runWhenReady. That runs
 * it at once with synchronous=true when googleMap is set, or stores it in pendingActions until the
 * fragment's ready callback assigns the map and flushPendingActions replays it with
 * synchronous=false. Camera fits that need the view's pixel size are also deferred through
 * runWhenMapVisible until the view has been laid out. The listeners installed on the map read the
 * shared directionsFlags map and the marker fields to route taps to the registered listeners.
 */
package com.renmelia.consumer.location;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renmelia.consumer.HailoApplication;
import com.renmelia.consumer.R;
import com.renmelia.consumer.cities.CityConfig;
import com.renmelia.consumer.cities.CityRegistry;
import com.renmelia.consumer.control.FeaturesFlagsManager;
import com.renmelia.consumer.entities.SnapTo;
import com.renmelia.consumer.persistence.PlaceItem;
import com.renmelia.consumer.persistence.RecentLocation;
import com.renmelia.consumer.utils.ViewUtils;
import com.renmelia.consumer.utils.LocationUtils;
import com.renmelia.consumer.utils.MapGeometry;
import com.renmelia.consumer.utils.SnapToIconMapper;
import com.renmelia.entities.HailoGeocodeAddress;
import com.renmelia.utils.AppUtils;
import com.renmelia.utils.FileLogger;
import com.renmelia.utils.PreDrawRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapController {

    /**
     * Log tag passed to every FileLogger call in this class.
     */
    private static final String TAG = MapController.class.getSimpleName();

    /**
     * Stroke colours for the debug city circles. showCircles picks one by the city's position
     * modulo the array length, so with five entries the sixth city reuses the first colour.
     */
    private static final int[] STROKE_COLORS = new int[]{
            R.color.debug_hob1_on_map_circle_stroke,
            R.color.debug_hob2_on_map_circle_stroke,
            R.color.debug_hob3_on_map_circle_stroke,
            R.color.debug_hob4_on_map_circle_stroke,
            R.color.debug_hob5_on_map_circle_stroke,
    };
    /**
     * Fill colours paired by index with STROKE_COLORS. Both arrays have five entries, so each city
     * gets a stroke and a fill from the same slot.
     */
    private static final int[] FILL_COLORS = new int[]{
            R.color.debug_hob1_on_map_circle_fill,
            R.color.debug_hob2_on_map_circle_fill,
            R.color.debug_hob3_on_map_circle_fill,
            R.color.debug_hob4_on_map_circle_fill,
            R.color.debug_hob5_on_map_circle_fill,
    };

    /**
     * Chooses how zoomFor and animateZoom treat the current zoom. ZOOM_KEEP leaves it alone and
     * ZOOM_RESET always resets it. ZOOM_RESET_IF_NOT_USER_RESPECTED resets only when the current
     * zoom is below the 14.0 threshold in isZoomSufficient.
     */
    public enum ZoomMode {
        ZOOM_KEEP,
        ZOOM_RESET,
        ZOOM_RESET_IF_NOT_USER_RESPECTED
    }

    private HailoApplication application;
    private Resources resources;
    private MapCallbacks mapEventListener;
    private HailoMapV2Fragment fragment;
    private View mapView;
    /**
     * Single callback shared by every showRoute camera update, so each route fit hands the same
     * instance to the fragment's camera update builder.
     */
    private GoogleMap.CancelableCallback cameraMoveListener;

    /**
     * Set to true by the fragment's onDragging relay on every drag. Within this class it is only
     * reset through setZoomAdjustedByUser.
     */
    private boolean zoomAdjustedByUser = false;
    /**
     * Null until fragment.b() returns a map in the constructor or onMapReady assigns one.
     * runWhenReady uses this null check as its only signal that the map is ready.
     */
    private GoogleMap googleMap;
    /**
     * Captured when the map activates the custom LocationSource installed in the constructor.
     * onLocationChanged forwards fixes through it and drops them while it is still null.
     */
    private LocationSource.OnLocationChangedListener locationListener;

    /**
     * Actions queued while googleMap is null. flushPendingActions replays them in the order they
     * were added, then empties the list.
     */
    private List<MapReadyAction> pendingActions;

    /**
     * Created lazily by showFavorites and keyed by the tapped marker's b() value, so the marker
     * click listener can map a tap back to its PlaceItem.
     */
    private Map<String, CachedFavoriteMarker> favoriteMarkers;
    private DestinationListener destinationListener;
    private PickupListener pickupListener;
    private FavoriteListener favoriteListener;
    private DriverListener driverListener;

    /**
     * Taken from pickupMarker.b() only when the pickup marker is first created. The click and
     * info-window listeners compare a tapped marker's b() against it to recognise the pickup
     * marker.
     */
    private String pickupMarkerId;
    /**
     * Maps each active flag to the title shown in the pickup info window. Having
     * GET_DIRECTIONS_TO_PICKUP as a key decides whether that window is shown and whether
     * info-window taps reach pickupListener.
     */
    private EnumMap<DirectionsFlag, String> directionsFlags;

    /**
     * Created lazily by addMarker. clearDriverMarkers hands it to MarkerFader and sets it back to
     * null, so null means no driver markers are tracked.
     */
    private Set<Marker> driverMarkers;

    // Debug options
    private boolean debugMarkersEnabled;
    /**
     * At most 20 entries. addDebugMarker drops the oldest entries first, and setDebugMode(false)
     * empties the list and sets it to null.
     */
    private List<Marker> debugMarkers;

    /**
     * The single blinking car. showBlinkingMarker creates it on the first call and moves it on
     * later calls. clearBlinkingMarker hides it and sets it to null.
     */
    private MarkerBlinker blinkingMarker;

    private Marker snapMarker;
    private Marker pickupMarker;
    private Marker destinationMarker;
    private Marker floorMarker;
    private Circle accuracyCircle;

    /**
     * Keyed by city code, so a repeated showCircles updates each city's existing circle instead of
     * adding a duplicate.
     */
    private Map<String, Circle> hobCircles;
    /**
     * The last state requested through setShowCircles. It lets repeated requests be ignored and
     * lets clearAll redraw the circles after removing them.
     */
    private boolean showingCircles;


    public enum DirectionsFlag {
        GET_DIRECTIONS_TO_PICKUP
    }

    public interface DestinationListener {
        public void onDestinationTapped();
    }

    public interface PickupListener {
        public void onPickupTapped(DirectionsFlag flag);
    }

    public interface FavoriteListener {
        public void onFavoriteTapped(PlaceItem place);
    }

    public interface DriverListener {
        public void onDriverTapped(Marker marker);
    }

    /**
     * Both callback methods reset the map padding, so the padding showRoute applied returns to
     * zero whichever callback the camera update delivers.
     */
    private class CameraMoveListener implements GoogleMap.CancelableCallback {

        @Override
        public void a() {
            resetPadding();
        }

        @Override
        public void b() {
            resetPadding();
        }
    }

    /**
     * Pairs a favourite place with its marker and records the place's icon id at creation.
     * matchFavorites compares that stored id with the incoming place's icon to decide whether the
     * marker must be rebuilt.
     */
    private class CachedFavoriteMarker {
        private PlaceItem place;
        private Marker marker;
        private int markerIcon;

        public CachedFavoriteMarker(PlaceItem place, Marker marker) {
            this.place = place;
            this.marker = marker;
            this.markerIcon = place.getMarkerIcon();
        }
    }

    /**
     * Order matters here. The map is fetched, the Maps SDK is initialised, and then the listener
     * setup is passed to runWhenReady before any public method can queue work. If the map is not
     * ready yet, that setup is therefore the first entry in pendingActions, so the listeners are
     * installed before any replayed marker or camera action.
     */
    private MapController(final HailoApplication app, HailoMapV2Fragment fragment, MapCallbacks mapEventListener) {

        this.directionsFlags = new EnumMap<DirectionsFlag, String>(DirectionsFlag.class);
        this.pendingActions = new ArrayList<MapReadyAction>();
        this.cameraMoveListener = new CameraMoveListener();
        this.hobCircles = new HashMap<String, Circle>();
        this.fragment = fragment;
        this.mapView = fragment.getView();
        this.mapEventListener = mapEventListener;
        this.resources = app.getResources();
        this.application = app;
        googleMap = fragment.b();

        try {
            // Initialising the Maps SDK up front means the BitmapDescriptorFactory and
            // CameraUpdateFactory calls made later have an initialised SDK to work with.
            MapsInitializer.initialize(app);
        } catch (Exception ex) {
            // The failure is logged and then rethrown, so the controller is never constructed
            // without a working map.
            FileLogger.logErrorException(TAG, "Can't initialize Google Maps V2", ex);
            // Don't continue if Google Maps V2 is not working
            throw ex;
        }

        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                googleMap.a(false);
                googleMap.b(true);
                googleMap.e().a(false);

                // While directions-to-pickup is active and a pickup marker exists, any tap on the
                // map re-opens the pickup info window.
                googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                    @Override
                    public void onMapClick(LatLng position) {
                        if (pickupMarker != null && directionsFlags.containsKey(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP)) {
                            setPickupVisible(true);
                        }
                    }
                });

                // Tap routing. The pickup marker's info window follows the pickup flag. Any other
                // tapped marker gets f() called on it, and is then checked against favourites,
                // then drivers, then the snap marker. The first matching registered listener wins.
                // The snap marker counts as the destination here.
                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                    @Override
                    public boolean onMarkerClick(Marker marker) {

                        // Both checks are needed because the comparisons below call equals on
                        // marker.b().
                        if (marker != null && marker.b() != null) {
                            if (marker.b().equals(pickupMarkerId)) {

                                // Only consider pickup flag when setting the visibility
                                boolean isVisible = directionsFlags.containsKey(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP);
                                setPickupVisible(isVisible);

                            } else {
                                marker.f(); // Hide the info window
                                if (favoriteListener != null && favoriteMarkers != null && favoriteMarkers.containsKey(marker.b())) {
                                    favoriteListener.onFavoriteTapped(favoriteMarkers.get(marker.b()).place);
                                } else if (driverListener != null && driverMarkers != null && driverMarkers.contains(marker)) {
                                    driverListener.onDriverTapped(marker);
                                } else if (destinationListener != null && snapMarker != null
                                        && snapMarker.b().equals(marker.b())) {
                                    destinationListener.onDestinationTapped();
                                }
                            }
                        }

                        // Returning true marks the click as consumed, so the Maps library does not
                        // apply its default marker-click behaviour on top of the routing above.
                        return true;
                    }
                });

                // The adapter never reuses a view. Each call of a() inflates a new white balloon
                // with no parent. A missing title or snippet view is skipped rather than failing.
                googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                    @Override
                    public View b(Marker marker) {
                        return null; // Use default
                    }

                    @Override
                    public View a(Marker marker) {
                        View customBalloon = View.inflate(app, R.layout.white_balloon_overlay, null);
                        TextView itemText = (TextView) customBalloon.findViewById(R.id.balloon_item_title);
                        if (itemText != null) {
                            itemText.setText(marker.c()); // Title
                        }
                        TextView snippetText = (TextView) customBalloon.findViewById(R.id.balloon_item_snippet);
                        if (snippetText != null) {
                            snippetText.setText(marker.d()); // Snippet
                        }
                        return customBalloon;
                    }
                });

                // Info-window taps do something only for the pickup marker, and only while the
                // pickup flag is set and a pickupListener is registered. Taps on any other
                // marker's info window are ignored.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (marker.b().equals(pickupMarkerId)) {
                            if (directionsFlags.containsKey(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP) && pickupListener != null) {
                                pickupListener.onPickupTapped(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP);
                            }
                        }
                    }
                });

                // Replaces the map's location provider, so position updates come only from what
                // callers pass to onLocationChanged. deactivate leaves locationListener set.
                googleMap.setLocationSource(new LocationSource() {

                    @Override
                    public void activate(final LocationSource.OnLocationChangedListener listener) {
                        locationListener = listener;
                    }

                    @Override
                    public void deactivate() {
                        // Nothing to do
                    }
                });

            }
        });

        // Registered only when fragment.b() gave no map. onMapReady assigns googleMap before
        // flushing, so each replayed action sees a non-null map, and any runWhenReady call made
        // inside one runs immediately.
        if (googleMap == null) {
            fragment.whenMapReady(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    flushPendingActions();
                }
            });
        }

        // Relays the fragment's map events to the listener given at construction. A drag also
        // marks the zoom as user-adjusted before the event is passed on.
        fragment.setCallbacks(new MapCallbacks() {

            @Override
            public void onMoveStarted() {
                mapEventListener.onMoveStarted();
            }

            @Override
            public void onCenterChanged(LatLng latLng) {
                mapEventListener.onCenterChanged(latLng);
            }

            @Override
            public void onDragging() {
                setZoomAdjustedByUser(true);
                mapEventListener.onDragging();
            }
        });

    }

    /**
     * Static factory; the only way to construct a MapController, because the constructor is
     * private.
     */
    public static MapController create(final HailoApplication app, HailoMapV2Fragment fragment, MapCallbacks mapEventListener) {
        return new MapController(app, fragment, mapEventListener);
    }

    /**
     * Stores the title that showPickupMarker uses for the pickup info window. For
     * GET_DIRECTIONS_TO_PICKUP, an existing pickup marker's window is opened at once. A title
     * changed by a second call reaches the marker only on the next showPickupMarker.
     */
    public void setDirectionsFlag(final DirectionsFlag flag, String title) {
        directionsFlags.put(flag, title);
        switch (flag) {
        case GET_DIRECTIONS_TO_PICKUP:
            setPickupVisible(true);
            break;
        default:
            break;
        }
    }

    /**
     * Removing the flag also closes an open pickup info window. After that, map taps no longer
     * reopen it and info-window taps no longer reach pickupListener.
     */
    public void clearDirectionsFlag(final DirectionsFlag flag) {
        directionsFlags.remove(flag);
        switch (flag) {
        case GET_DIRECTIONS_TO_PICKUP:
            setPickupVisible(false);
            break;
        default:
            break;
        }
    }

    /**
     * Shorthand for moveCameraAnimated with doAnimate set to true.
     */
    public void moveCamera(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt, final boolean resetZoom) {
        moveCameraAnimated(latLng, reorientCamera, resetTilt, resetZoom, true);
    }

    /**
     * The target position keeps the current bearing, tilt and zoom unless the matching reset flag
     * is set. Unlike showRoute, doAnimate is passed on unchanged even when the action is replayed
     * after the map becomes ready.
     */
    public void moveCameraAnimated(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt, final boolean resetZoom,
            final boolean doAnimate) {

        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                final CameraPosition position = buildCameraPosition(latLng, reorientCamera, resetTilt, resetZoom);
                fragment.newCameraUpdate(CameraUpdateFactory.newCameraPosition(position)).withAnimate(doAnimate).execute();
            }

        });
    }

    /**
     * Shorthand for moveCameraWithZoomAnimated with doAnimate set to true.
     */
    public void moveCameraWithZoom(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt, final ZoomMode zoomMode) {
        moveCameraWithZoomAnimated(latLng, reorientCamera, resetTilt, zoomMode, true);
    }

    /**
     * Same as moveCameraAnimated, but zoom is decided by zoomFor, so
     * ZOOM_RESET_IF_NOT_USER_RESPECTED keeps a zoom of 14 or more and otherwise resets to 16.99.
     */
    public void moveCameraWithZoomAnimated(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt,
            final ZoomMode zoomMode, final boolean doAnimate) {

        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                final CameraPosition position = buildCameraPositionWithZoom(latLng, reorientCamera, resetTilt, zoomMode);
                fragment.newCameraUpdate(CameraUpdateFactory.newCameraPosition(position)).withAnimate(doAnimate).execute();
            }
        });
    }

    public void setMyLocationEnabled(final boolean enabled) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                // The XOR makes this a no-op when googleMap.d() already equals the requested
                // value. googleMap.b(enabled) is called only when the two differ.
                if (googleMap.d() ^ enabled) {
                    googleMap.b(enabled);
                }
            }
        });
    }

    /**
     * Falls back to (0, 0) when there is no map or no camera value. isAtDefaultPosition treats
     * that same point as the default position.
     */
    public LatLng getCenter() {
        return googleMap == null || googleMap.b() == null ? new LatLng(0, 0) : googleMap.b().a;
    }

    public float getZoom() {
        // 16.99 is the same default zoom used by centerOn, zoomFor and computeZoomToFit, so
        // callers see a consistent value before the map exists.
        return googleMap == null || googleMap.b() == null ? 16.99F : googleMap.b().b;
    }

    /**
     * The tolerance check depends on the current zoom, so the same two points can count as within
     * view at one zoom and not at another.
     */
    public boolean isWithinView(LatLng latLng, LatLng bounds) {
        return MapGeometry.isWithinZoomTolerance(latLng, bounds, getZoom());
    }

    public void refresh() {
        fragment.invalidateView();
    }

    /**
     * Removes only the driver, blinking, pickup and destination markers. Favourites, the snap and
     * floor markers, circles and debug markers stay; clearAll removes more of them.
     */
    public void clearMarkers() {
        clearDriverMarkers();
        clearBlinkingMarker();
        clearPickupMarker();
        clearDestinationMarker();
    }

    /**
     * Currently does exactly what clearMarkers does.
     */
    public void refreshMarkers() {
        clearMarkers();
    }

    /**
     * Queued like other map work, so a reset requested before the map is ready is applied when the
     * queue is flushed.
     */
    public void resetPadding() {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                googleMap.setPadding(0, 0, 0, 0);
            }
        });
    }

    private void setPadding(final int left, final int top, final int right, final int bottom) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                googleMap.setPadding(left, top, right, bottom);
            }
        });
    }

    /**
     * Fits the driver and pickup into view using map padding as the margin. If dpToPx(35) gives 70
     * px, then topOffset 100 and bottomOffset 50 give top 170 and bottom 35+50=85. If the pickup
     * flag is set and the driver is north of the pickup, dpToPx(90), say 180, raises the top to
     * 350.
     */
    public void showRoute(final LatLng driverLatLng, final LatLng pickupLatLng, final boolean animate, int topOffset, int bottomOffset) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {

                // When the action is replayed after the map became ready, the camera jumps instead
                // of animating.
                final boolean doAnimate = animate && synchronous;
                final boolean reserveSpaceForPickupWindow = directionsFlags.containsKey(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP);

                int showRouteCameraMargin = AppUtils.dpToPx(35, resources);
                int topPadding = showRouteCameraMargin + topOffset;
                int bottomPadding = showRouteCameraMargin / 2 + bottomOffset;

                // If the car is above map pin, make room for the pickup window
                if (reserveSpaceForPickupWindow && driverLatLng.latitude > pickupLatLng.latitude) {
                    topPadding += AppUtils.dpToPx(90, resources);
                }

                setPadding(showRouteCameraMargin, topPadding, showRouteCameraMargin, bottomPadding);

                // Bounds padding is zero because the map padding set just above already provides
                // the margins around the two points.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsOf(driverLatLng, pickupLatLng), 0);

                // Padding is reset once the camera move finishes or is cancelled
                HailoMapV2Fragment.CameraUpdateBuilder builder = fragment.newCameraUpdate(update) //
                        .withDuration(400) //
                        .withAnimate(false) //
                        .withCallback(cameraMoveListener);

                // Wait for the view to be laid out before fitting the bounds
                if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                    // A non-animated move has finished by the time execution returns, so the
                    // padding is reset right away. Animated moves rely on cameraMoveListener to
                    // reset it.
                    builder.executeWithAnimate(doAnimate);
                    if (!doAnimate) {
                        resetPadding();
                    }
                } else {
                    runWhenMapVisible(new ReadyCallback() {

                        @Override
                        public void onReady() {
                            builder.executeWithAnimate(doAnimate);
                            if (!doAnimate) {
                                resetPadding();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Every marker added through here goes into driverMarkers, so clearDriverMarkers and
     * fitDriverMarkers act on it. Null options are ignored.
     */
    private void addMarker(final MarkerOptions options) {
        if (options != null) {
            runWhenReady(new MapReadyAction() {

                @Override
                public void apply(boolean synchronous) {
                    if (driverMarkers == null) {
                        driverMarkers = new HashSet<Marker>();
                    }
                    // The driver set is created on first use, and then the new marker and its
                    // debug copy are added. This runs inside an action, so the map is already
                    // present.
                    driverMarkers.add(googleMap.addMarker(options));
                    addDebugMarker(options);
                }

            });
        }
    }

    /**
     * Clears any blinking car first, so a static car does not appear beside it. A null location or
     * a negative icon id is logged and adds nothing. The nested addMarker call runs immediately
     * because the map already exists inside the action.
     */
    public void showDriverMarker(final LatLng driverLatLng, final int iconResource, final float anchorV) {
        if (driverLatLng == null) {
            FileLogger.logError(TAG, "Driver location should not be null");
        } else {
            clearBlinkingMarker();
            if (iconResource < 0) {
                FileLogger.logError(TAG, "No driver car for id=" + iconResource);
            } else {
                runWhenReady(new MapReadyAction() {

                    @Override
                    public void apply(boolean synchronous) {
                        final MarkerOptions options = new MarkerOptions()//
                                .position(driverLatLng)//
                                .icon(BitmapDescriptorFactory.fromResource(iconResource))//
                                .a(0.5f, anchorV);
                        addMarker(options);
                    }

                });
            }
        }
    }

    /**
     * {@link #showDriverMarkerIconRotated(LatLng, BitmapDescriptor, float, float)}
     */
    public void showDriverMarkerIcon(final LatLng latLng, final BitmapDescriptor icon, final float anchorV) {
        // Same as the rotated variant with a bearing of 0.
        showDriverMarkerIconRotated(latLng, icon, anchorV, 0);
    }

    /**
     * A null location is logged. A null icon is ignored silently, but only after the blinking
     * marker has already been cleared.
     */
    public void showDriverMarkerIconRotated(final LatLng latLng, final BitmapDescriptor icon,
            final float anchorV, final float bearing) {
        if (latLng == null) {
            FileLogger.logError(TAG, "Driver location should not be null");
        } else {
            clearBlinkingMarker();
            if (icon != null) {
                runWhenReady(new MapReadyAction() {

                    @Override
                    public void apply(boolean synchronous) {
                        final MarkerOptions options = new MarkerOptions()//
                                .position(latLng)//
                                .icon(icon) //
                                .a(0.5f, anchorV) //
                                .a(bearing);
                        addMarker(options);
                    }

                });
            }
        }
    }

    /**
     * Passes true to MarkerFader, while clearDriverMarkers passes false for the same set.
     */
    public void fitDriverMarkers() {
        new MarkerFader(driverMarkers, true).fade();
    }

    /**
     * Unlike most methods here, this checks googleMap at call time, so a snap marker requested
     * before the map is ready is dropped rather than queued. An icon of -1 from the mapper also
     * adds nothing. An existing snap marker is moved and re-iconed rather than recreated.
     */
    public void showSnapMarker(final SnapTo snapTo, final boolean connect) {
        final int icon = SnapToIconMapper.getPickupIcon(snapTo, connect);
        if (googleMap != null && snapTo != null && snapTo.hasLatLng() && icon != -1) {
            runWhenReady(new MapReadyAction() {

                @Override
                public void apply(boolean synchronous) {
                    BitmapDescriptor bitmapIcon = BitmapDescriptorFactory.fromResource(icon);
                    if (snapMarker == null) {
                        final MarkerOptions options = new MarkerOptions()
                                .position(snapTo.getLatLng()).icon(bitmapIcon).a(0.5f, 0.5f);
                        snapMarker = googleMap.addMarker(options);
                        addDebugMarker(options);
                    } else {
                        snapMarker.setPosition(snapTo.getLatLng());
                        snapMarker.setIcon(bitmapIcon);
                        snapMarker.a(true);
                    }
                }
            });
        }
    }

    /**
     * Private; only clearAll calls it, so clearMarkers leaves the snap marker in place.
     */
    private void clearSnapMarker() {
        if (snapMarker != null) {
            snapMarker.a();
            snapMarker = null;
        }
    }

    private void clearAccuracyCircle() {
        if (accuracyCircle != null) {
            accuracyCircle.a();
            accuracyCircle = null;
        }
    }

    /**
     * The XOR compares the request with the stored state, so a repeated value does nothing. The
     * state is stored at once, even when drawing must wait for the map.
     */
    public void setShowCircles(final boolean show) {
        if (showingCircles ^ show) {
            showingCircles = show;
            runWhenReady(new MapReadyAction() {

                @Override
                public void apply(boolean synchronous) {
                    updateCircles(show);
                }
            });
        }
    }

    private void updateCircles(boolean show) {
        if (show) {
            showCircles();
        } else {
            hideCircles();
        }
    }

    /**
     * Draws one circle per configured city, centred on its centroid with its configured radius.
     * Colour slots cycle through the colour arrays: with five colours, the seventh city (i = 6)
     * uses slot 1.
     */
    private void showCircles() {
        CityConfig[] cities = CityRegistry.getCities();
        int i = 0;
        for (CityConfig city : cities) {
            // Find out the coordinates
            LatLng latLng = LocationUtils.toLatLng(city.getCentroid());
            // Find out the radius
            int radius = city.getCentroidRadiusMeters();
            // Assign colors so they are more or less unique
            int stroke = resources.getColor(STROKE_COLORS[i % STROKE_COLORS.length]);
            int fill = resources.getColor(FILL_COLORS[i % FILL_COLORS.length]);

            // An existing circle for the city code is updated in place; otherwise a new one is
            // added. The put below then stores it either way.
            Circle existingCircle = hobCircles.get(city.getCityCode());
            if (existingCircle == null) {
                existingCircle = googleMap.addCircle(new CircleOptions() //
                        .center(latLng) //
                        .radius(radius) //
                        .a(5.0f) //
                        .a(stroke) //
                        .b(fill));
            } else {
                // Update an existing circle
                existingCircle.setCenter(latLng);
                existingCircle.setRadius(radius);
                existingCircle.a(stroke);
                existingCircle.b(fill);
            }
            hobCircles.put(city.getCityCode(), existingCircle);
            i++;
        }

    }

    /**
     * Calls a() on every stored circle and then forgets them all. showingCircles is left
     * unchanged, so clearAll can redraw the circles afterwards.
     */
    private void hideCircles() {
        Iterator<Circle> iterator = hobCircles.values().iterator();
        while (iterator.hasNext()) {
            Circle circle = iterator.next();
            circle.a();
        }
        hobCircles.clear();
    }

    /**
     * An invalid address is logged. A null icon silently adds nothing. The marker title is the
     * formatted pickup address, replaced by the flag's title while directions-to-pickup is active,
     * and the snippet is the pickup_location string. An existing pickup marker is updated in
     * place, so pickupMarkerId stays valid.
     */
    public void showPickupMarker(final HailoGeocodeAddress geocodeAddress, final BitmapDescriptor markerIcon, final CityConfig cityConfig,
            final float markerAnchorV) {
        if (geocodeAddress != null && geocodeAddress.hasValidLocation()) {
            if (markerIcon != null) {
                runWhenReady(new MapReadyAction() {

                    @Override
                    public void apply(boolean synchronous) {

                        String addressText = new ViewUtils.AddressText(geocodeAddress,
                                ViewUtils.AddressText.AddressKind.PICKUP, cityConfig, true, true).getPrimaryText();
                        final LatLng latLng = geocodeAddress.getLatLng();
                        String airportName = resources.getString(R.string.pickup_location);

                        boolean usePickupFlagTitle = directionsFlags.containsKey(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP);
                        if (usePickupFlagTitle) {
                            // Use pickup window title when show directions are on
                            addressText = directionsFlags.get(DirectionsFlag.GET_DIRECTIONS_TO_PICKUP);
                        }

                        if (pickupMarker == null) {

                            final MarkerOptions options = new MarkerOptions()//
                                    .position(latLng)//
                                    .icon(markerIcon)//
                                    .a(addressText)//
                                    .b(airportName) //
                                    .a(0.5f, markerAnchorV);
                            pickupMarker = googleMap.addMarker(options);
                            pickupMarkerId = pickupMarker.b();
                            addDebugMarker(options);
                        } else {
                            pickupMarker.setIcon(markerIcon);
                            pickupMarker.setPosition(latLng);
                            pickupMarker.a(addressText);
                            pickupMarker.b(airportName);
                            pickupMarker.a(true);
                        }

                        // The info window is opened only while the pickup flag supplies the title;
                        // otherwise it is closed, even on a marker that was just updated.
                        if (usePickupFlagTitle) {
                            pickupMarker.e(); // Show the info window
                        } else {
                            pickupMarker.f(); // Hide the info window
                        }
                    }

                });
            }
        } else {
            FileLogger.logError(TAG, "Pickup location should not be null");
        }
    }

    /**
     * Replaces rather than moves: any previous destination marker gets a() and a new marker is
     * added at the destination coordinates. An invalid or null destination is only logged.
     */
    public void showDestinationMarker(final HailoGeocodeAddress destination) {
        if (destination != null && destination.hasValidLocation()) {
            runWhenReady(new MapReadyAction() {

                @Override
                public void apply(boolean synchronous) {
                    final MarkerOptions options = new MarkerOptions()
                            .position(new LatLng(destination.getLatitude(), destination.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapicon_destination))
                            .a(0.5f, 0.965f);
                    if (destinationMarker != null) {
                        destinationMarker.a();
                    }
                    destinationMarker = googleMap.addMarker(options);
                    addDebugMarker(options);
                }
            });
        } else {
            FileLogger.logError(TAG, "Destination or location should not be null!");
        }
    }

    /**
     * Works out which favourites still need markers. A cached marker is dropped when its place id
     * is gone or its icon changed. Example: cache A(icon 1) and B(icon 2), places [B(icon 3), C]
     * gives A dropped, B dropped, result [false, false], so both get new markers. Only the first
     * place with a given id can match, so a duplicate id later in the list gets a marker of its
     * own.
     */
    private boolean[] matchFavorites(Map<String, CachedFavoriteMarker> favoriteMarkers, List<RecentLocation> places) {

        Set<String> obsoleteFavoriteIds = new HashSet<String>();

        boolean matchFound[] = new boolean[places.size()];
        for (String currentMarkerId : favoriteMarkers.keySet()) {

            CachedFavoriteMarker marker = favoriteMarkers.get(currentMarkerId);

            // Find matching favorite id
            String currentFavoriteId = marker.place.getId();
            int newPlaceIndex = -1;
            for (int i = 0; i < places.size(); ++i) {
                if (currentFavoriteId.equals(places.get(i).getId())) {
                    newPlaceIndex = i;
                    break;
                }
            }

            // If no match, or icon changed
            if (newPlaceIndex == -1 || (newPlaceIndex > -1 && marker.markerIcon != places.get(newPlaceIndex).getMarkerIcon())) {
                obsoleteFavoriteIds.add(currentMarkerId);
                marker.marker.a(); // Remove marker
            } else {
                matchFound[newPlaceIndex] = true;
            }
        }

        // Removal is deferred until after the keySet loop, because removing entries while
        // iterating that key set would throw ConcurrentModificationException.
        for (String obsoleteFavoriteId : obsoleteFavoriteIds) {
            favoriteMarkers.remove(obsoleteFavoriteId);
        }

        return matchFound;
    }

    /**
     * A null or empty list does nothing at all, so existing favourite markers stay on the map; use
     * clearFavorites to remove them. Places whose markers matchFavorites kept unchanged are
     * skipped. Each remaining place gets a marker, except that a negative icon id is logged and
     * skipped.
     */
    public void showFavorites(final List<RecentLocation> places) {
        if (places != null && !places.isEmpty()) {
            runWhenReady(new MapReadyAction() {

                @Override
                public void apply(boolean synchronous) {

                    if (favoriteMarkers == null) {
                        favoriteMarkers = new HashMap<String, CachedFavoriteMarker>();
                    }

                    // Validate existing favorites and mark which places have changed
                    boolean matchFound[] = matchFavorites(favoriteMarkers, places);

                    // Show favorites which don't have markers
                    for (int i = 0; i < places.size(); ++i) {
                        if (!matchFound[i]) {
                            RecentLocation favorite = places.get(i);

                            float[] anchor = favorite.getAnchor();
                            int markerIcon = favorite.getMarkerIcon();

                            if (markerIcon < 0) {

                                FileLogger.logError(TAG, "Favorites marker returned invalid resource ID");

                            } else {

                                final MarkerOptions options = new MarkerOptions()//
                                        .position(new LatLng(favorite.getLatitude(), favorite.getLongitude()))//
                                        .icon(BitmapDescriptorFactory.fromResource(markerIcon))//
                                        .a(anchor[0], anchor[1]);
                                Marker marker = googleMap.addMarker(options);
                                // Keyed by the new marker's b() value, the same key the click
                                // listener looks up.
                                favoriteMarkers.put(marker.b(), new CachedFavoriteMarker(favorite, marker));

                                addDebugMarker(options);
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Any earlier floor marker is removed first, so at most one floor marker exists, centred on
     * its icon.
     */
    public void showFloorMarker(final double lat, final double lng) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                if (floorMarker != null) {
                    floorMarker.a();
                    floorMarker = null;
                }

                final MarkerOptions options = new MarkerOptions()//
                        .position(new LatLng(lat, lng))//
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.places_icon_floor))//
                        .a(0.5f, 0.5f);
                floorMarker = googleMap.addMarker(options);
                addDebugMarker(options);
            }

        });
    }

    /**
     * Not queued, and called neither by clearMarkers nor by clearAll, so only explicit callers
     * remove the floor marker this way.
     */
    public void clearFloorMarker() {
        if (floorMarker != null) {
            floorMarker.a();
            floorMarker = null;
        }
    }

    /**
     * Calls a() on every cached favourite marker before emptying the map, so later showFavorites
     * calls rebuild all of them.
     */
    public void clearFavorites() {
        if (favoriteMarkers != null) {
            for (Iterator<String> iter = favoriteMarkers.keySet().iterator(); iter.hasNext();) {
                String markerId = iter.next();
                favoriteMarkers.get(markerId).marker.a();
            }
            favoriteMarkers.clear();
        }
    }

    /**
     * Centres at the fixed 16.99 zoom. When the view has no size yet, the update waits for the
     * first pre-draw with a non-zero size.
     */
    public void centerOn(final LatLng latLng) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {

                final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, 16.99F);

                if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                    fragment.newCameraUpdate(update).execute();
                } else {
                    // Wait for the view to be laid out first
                    runWhenMapVisible(new ReadyCallback() {

                        @Override
                        public void onReady() {
                            fragment.newCameraUpdate(update).execute();
                        }
                    });
                }

            }
        });
    }

    /**
     * Fixes that arrive before the map has activated the location source are dropped.
     */
    public void onLocationChanged(Location location) {
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
    }

    /**
     * Does nothing until the map exists. Markers and circles are removed and their fields nulled
     * before googleMap.c() runs, and then padding is reset. Finally the debug circles are redrawn
     * from showingCircles, because hideCircles emptied hobCircles.
     */
    public void clearAll() {
        if (googleMap != null) {
            clearFavorites();
            clearBlinkingMarker();
            clearDriverMarkers();
            clearPickupMarker();
            clearDestinationMarker();
            clearSnapMarker();
            clearAccuracyCircle();
            hideCircles();
            googleMap.c();
            resetPadding();
            // Re-enable debug circles
            updateCircles(showingCircles);
        }
    }

    /**
     * Ride view: driver markers and the pickup marker are cleared and the destination is shown or
     * cleared. The scale argument goes into the anchorV parameter and the bearing is fixed at 1.
     * Without a driver location, only the blinking car is cleared.
     */
    public void showRideState(final LatLng driverLatLng, final HailoGeocodeAddress destination, final BitmapDescriptor icon,
            final float scale) {

        clearDriverMarkers();

        if (destination != null) {
            showDestinationMarker(destination);
        } else {
            clearDestinationMarker();
        }

        if (driverLatLng != null) {
            showDriverMarkerIconRotated(driverLatLng, icon, scale, 1);
        } else {
            clearBlinkingMarker();
        }

        clearPickupMarker();

        fragment.invalidateView();
    }

    /**
     * Booking view: after clearing driver markers, the car is shown either blinking or static with
     * vertical anchor 0.88. Choosing the static car also clears the blinker through
     * showDriverMarker. The pickup marker is shown only with a valid location and a non-null icon,
     * and is cleared otherwise.
     */
    public void showBookingState(final LatLng driverLatLng, final HailoGeocodeAddress destination, final int driverResourceId,
            final boolean showBlinkingCar, final CityConfig cityConfig, final BitmapDescriptor pickupIcon, final String serviceTypeId,
            final HailoGeocodeAddress pickupLocation, final float markerAnchorV) {

        clearDriverMarkers();

        if (destination != null) {
            showDestinationMarker(destination);
        } else {
            clearDestinationMarker();
        }

        if (driverLatLng != null) {
            if (showBlinkingCar) {
                showBlinkingMarker(driverLatLng, driverResourceId, serviceTypeId, 0.88f);
            } else {
                showDriverMarker(driverLatLng, driverResourceId, 0.88f);
            }
        } else {
            clearBlinkingMarker();
        }

        if (pickupLocation != null && pickupLocation.hasValidLocation() && pickupIcon != null) {
            showPickupMarker(pickupLocation, pickupIcon, cityConfig, markerAnchorV);
        } else {
            clearPickupMarker();
        }

        fragment.invalidateView();
    }

    /**
     * The old set goes to MarkerFader and the field is nulled, so markers added afterwards go into
     * a fresh set instead of the one being faded.
     */
    public void clearDriverMarkers() {
        if (driverMarkers != null) {
            new MarkerFader(driverMarkers, false).fade();
            driverMarkers = null;
        }
    }

    /**
     * Hides the blinker and nulls the field, so the next showBlinkingMarker builds a new one.
     */
    private void clearBlinkingMarker() {
        if (blinkingMarker != null) {
            blinkingMarker.hide();
            blinkingMarker = null;
        }
    }

    /**
     * Only the first call after a clear uses iconResource and serviceType. It decodes the bitmap,
     * builds the blinker, shows it and starts it. Later calls only move the existing blinker, so a
     * changed icon is ignored until the blinker is cleared. A negative icon id on that first call
     * is logged and nothing is shown.
     */
    private void showBlinkingMarker(final LatLng driverLatLng, final int iconResource, final String serviceType, final float anchorV) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                if (blinkingMarker == null) {
                    if (iconResource < 0) {
                        FileLogger.logError(TAG, "BlinkingMarker: No driver car map icon for serviceType = " + serviceType);
                        return;
                    }
                    final Bitmap carBitmap = BitmapFactory.decodeResource(resources, iconResource);
                    blinkingMarker = new MarkerBlinker(carBitmap, googleMap, MarkerBlinker.defaultFrequency, MarkerBlinker.defaultPeriodMs,
                            anchorV);
                    blinkingMarker.show(driverLatLng);
                    blinkingMarker.start();
                } else {
                    blinkingMarker.moveTo(driverLatLng);
                }

                // Only the position is set on these options, so addDebugMarker adds the debug icon
                // and anchor to them.
                if (debugMarkersEnabled) {
                    addDebugMarker(new MarkerOptions().position(driverLatLng));
                }

            }
        });
    }

    /**
     * Removes the pickup marker and nulls the field, then calls setPickupVisible(false).
     */
    private void clearPickupMarker() {
        if (pickupMarker != null) {
            pickupMarker.a();
            pickupMarker = null;
        }
        setPickupVisible(false);
    }

    /**
     * Destination removal is not queued, so it runs at once even before the map exists.
     */
    private void clearDestinationMarker() {
        if (destinationMarker != null) {
            destinationMarker.a();
            destinationMarker = null;
        }
    }

    /**
     * Each zoom level halves the metres shown per pixel, so z = z0 − log2(tolM/screenTold).
     * Example: at z0 = 15 the screen edge is 500 m away and the point is 2000 m away; the ratio 4
     * gives log2 = 2, so zoom 13. With the point at 250 m, the ratio 0.5 gives zoom 16.
     */
    private float zoomForDistance(double screenTold, double tolM, float z0) {
        return (float) (z0 - Math.log(tolM / screenTold) / Math.log(2.0));
    }

    /**
     * Calculates the minimum zoom level fitting a list of locations onto a map.
     * 
     * @param locations The list whose bounding box we attempt to fit.
     * @return The minimum zoom level.
     */
    private float computeFitZoom(List<LatLng> locations) {

        // Fixed 70 dp top margin. The bottom margin depends on the home-screen service-type
        // feature flag.
        int zoomPadding = AppUtils.dpToPx(70, resources);

        final boolean bookable = application.getFeatureFlags().isEnabled(
                FeaturesFlagsManager.FlagId.ENABLE_SERVICE_TYPE_ON_HOME_SCREEN);

        // Leave more room at the bottom when the service type controls are shown
        int zoomPaddingBottom = bookable ? AppUtils.dpToPx(125, resources) : AppUtils.dpToPx(65, resources);

        return computeZoomToFit(locations, zoomPadding, zoomPaddingBottom);
    }

    /**
     * Returns 16.99 without a map, and −1 for an empty or null list or when the change would be
     * under 0.1. Otherwise it returns the lowest zoom that keeps every location inside the padded
     * screen area. The result starts at 100 and only decreases: a location exactly at the centre
     * gives an infinite candidate, so the result stays 100 and zoomToNearest later caps it at
     * 16.99.
     */
    private float computeZoomToFit(List<LatLng> locations, int zoomPaddingTop, int zoomPaddingBottom) {

        // Bail if the map is not available
        if (googleMap == null) {
            return 16.99F;
        }

        int picRadius;

        if (getCenter() != null && locations != null && !locations.isEmpty()) {

            final LatLng mapCenter = getCenter();

            final float currentZoom = getZoom();

            final List<LatLng> checkLocations = locations;

            float zoomToFit = 100.0F;

            // Keeps a 35 dp horizontal margin, so a marker at the edge still fits inside the
            // screen.
            picRadius = AppUtils.dpToPx(35, resources);

            final Projection projection = googleMap.f();

            // Get bounds
            double south = projection.fromScreenLocation(new Point(10, mapView.getHeight() - zoomPaddingBottom)).latitude;
            double north = projection.fromScreenLocation(new Point(10, zoomPaddingTop)).latitude;
            double west = projection.fromScreenLocation(new Point(picRadius, 10)).longitude;
            double east = projection.fromScreenLocation(new Point(mapView.getWidth() - picRadius, 10)).longitude;

            float zoomCandidate, zoomV, zoomH;

            // Calculate maximum permitted displacements
            double radiusNorthM = LocationUtils.distanceMeters(mapCenter, new LatLng(north, mapCenter.longitude));
            double radiusSouthM = LocationUtils.distanceMeters(mapCenter, new LatLng(south, mapCenter.longitude));
            double radiusWestM = LocationUtils.distanceMeters(mapCenter, new LatLng(mapCenter.latitude, west));
            double radiusEastM = LocationUtils.distanceMeters(mapCenter, new LatLng(mapCenter.latitude, east));

            // Each location is measured against the edge on its own side: north or south by
            // latitude, west or east by longitude. The tighter of the two zooms it allows becomes
            // its candidate.
            for (LatLng location : checkLocations) {

                // Calculate zoom value allowed vertically and horizontally
                // for this pick up
                zoomV = zoomForDistance(location.latitude > mapCenter.latitude ? radiusNorthM : radiusSouthM,
                        LocationUtils.distanceMeters(location, new LatLng(mapCenter.latitude, location.longitude)), currentZoom);
                zoomH = zoomForDistance(location.longitude < mapCenter.longitude ? radiusWestM : radiusEastM,
                        LocationUtils.distanceMeters(location, new LatLng(location.latitude, mapCenter.longitude)), currentZoom);

                // Select the lowest one of them
                zoomCandidate = Math.min(zoomH, zoomV);
                zoomToFit = Math.min(zoomToFit, zoomCandidate);
            }

            // Allow "no change" at 0.1 resolution
            if (Math.abs(zoomToFit - currentZoom) < 0.1) {
                zoomToFit = -1.0F;
            }

            return zoomToFit;

        } else {
            // No center or locations given
            return -1.0F;
        }
    }

    /**
     * Picks the list entry closest to the map centre; on equal distance the earlier entry wins. It
     * then changes only the zoom so that entry fits, capped at 16.99, and keeps the current
     * centre. A null or empty list does nothing.
     */
    public void zoomToNearest(final List<LatLng> nearestList, final boolean doAnimate) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {

                if (nearestList != null && !nearestList.isEmpty()) {

                    final LatLng mapCenter = googleMap.b().a;

                    // Find the location nearest to the map center
                    LatLng nearest = nearestList.get(0);
                    double minDistance = LocationUtils.distanceMeters(mapCenter, nearest);

                    int checkSize = nearestList.size();
                    for (int i = 1; i < checkSize; i++) {
                        LatLng coordinates = nearestList.get(i);
                        double distance = LocationUtils.distanceMeters(mapCenter, coordinates);
                        if (distance < minDistance) {
                            minDistance = distance;
                            nearest = nearestList.get(i);
                        }
                    }
                    List<LatLng> latLngs = new LinkedList<LatLng>();
                    latLngs.add(nearest);
                    final float fitZoom = computeFitZoom(latLngs);

                    // −1 means the zoom would barely change, so no update is issued.
                    if (fitZoom != -1.0F) {

                        final float maxZoom = Math.min(fitZoom, 16.99F);
                        final CameraUpdate update = CameraUpdateFactory.a(maxZoom);

                        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                            fragment.newCameraUpdate(update) //
                                    .withDuration(400) //
                                    .withAnimate(false) //
                                    .executeWithAnimate(doAnimate);
                        } else {
                            // Wait for the view to be laid out first
                            runWhenMapVisible(new ReadyCallback() {

                                @Override
                                public void onReady() {
                                    fragment.newCameraUpdate(update) //
                                            .withDuration(400) //
                                            .withAnimate(false) //
                                            .executeWithAnimate(doAnimate);
                                }
                            });
                        }
                    }
                }

            }
        });
    }

    /**
     * Move camera to the new location and, if the zoom is to be reset, fit the given radius
     * around the new location.
     * 
     * @param location The new location.
     * @param radius Radius if zoom to fit should be performed (in meters).
     * @param duration Duration of the animation (for a pan or fit zoom).
     * @param zoomMode Should zoom be kept, respected, or completely reset.
     */
    public void animateZoom(final LatLng location, final long radius, final int duration, final ZoomMode zoomMode) {
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {

                final boolean doAnimate = synchronous;
                final CameraUpdate update;
                if (zoomMode == ZoomMode.ZOOM_RESET || (zoomMode == ZoomMode.ZOOM_RESET_IF_NOT_USER_RESPECTED && !isZoomAcceptable())) {
                    LatLngBounds bounds = MapGeometry.boundsAround(location, Math.max(radius, 150L));
                    update = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                } else {
                    update = CameraUpdateFactory.newLatLng(location);
                }

                fragment.newCameraUpdate(update) //
                        .withDuration(duration) //
                        .executeWithAnimate(doAnimate);
            }
        });
    }

    /**
     * Animates the camera once the map view has been laid out.
     */
    public void centerWhenReady(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt, final boolean resetZoom,
            final Runnable onCenterComplete) {
        // The layout check happens at call time. animateCamera then queues on its own if the map
        // is not ready, and replayed work runs with synchronous=false.
        if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
            animateCamera(latLng, reorientCamera, resetTilt, resetZoom, onCenterComplete);
        } else {
            runWhenMapVisible(new ReadyCallback() {

                @Override
                public void onReady() {
                    animateCamera(latLng, reorientCamera, resetTilt, resetZoom, onCenterComplete);
                }
            });
        }
    }

    /**
     * Moves the camera over 500 ms. onCenterComplete is run only from the callback's a(); b() does
     * nothing, so the completion runnable runs only when a() is delivered.
     */
    private void animateCamera(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt, final boolean resetZoom,
            final Runnable onCenterComplete) {

        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {

                final CameraPosition position = buildCameraPosition(latLng, reorientCamera, resetTilt, resetZoom);

                fragment.newCameraUpdate(CameraUpdateFactory.newCameraPosition(position)) //
                        .withDuration(500) //
                        .withCallback(new GoogleMap.CancelableCallback() {

                            @Override
                            public void b() {
                                // No action
                            }

                            @Override
                            public void a() {
                                if (onCenterComplete != null) {
                                    onCenterComplete.run();
                                }
                            }
                        }) //
                        .executeWithAnimate(synchronous);
            }
        });
    }

    /**
     * When animate is false, bearing and tilt are reset through moveCamera and onCenterComplete
     * runs right after the request, without waiting for the camera or for a queued map-ready
     * action.
     */
    public void centerWhenReadyOrNow(final LatLng mapCenter, boolean animate, boolean resetZoom, final Runnable onCenterComplete) {
        if (animate) {
            centerWhenReady(mapCenter, true, true, resetZoom, onCenterComplete);
        } else {
            moveCamera(mapCenter, true, true, resetZoom);
            if (onCenterComplete != null) {
                onCenterComplete.run();
            }
        }
    }

    /**
     * Maps the boolean onto ZoomMode: true becomes ZOOM_RESET and false becomes ZOOM_KEEP.
     */
    private CameraPosition buildCameraPosition(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt, final boolean resetZoom) {
        return buildCameraPositionWithZoom(latLng, reorientCamera, resetTilt, resetZoom ? ZoomMode.ZOOM_RESET : ZoomMode.ZOOM_KEEP);
    }

    private CameraPosition buildCameraPositionWithZoom(final LatLng latLng, final boolean reorientCamera, final boolean resetTilt,
            final ZoomMode zoomMode) {
        final CameraPosition.Builder builder = CameraPosition.b().target(latLng);
        // Bearing and tilt become 0 when a reset is asked for or there is no map; otherwise they
        // are copied from googleMap.b().
        builder.b((reorientCamera || googleMap == null) ? 0 : googleMap.b().c);
        builder.c((resetTilt || googleMap == null) ? 0 : googleMap.b().d);
        builder.a(zoomFor(zoomMode));
        return builder.a();
    }

    /**
     * Example: at zoom 12, ZOOM_RESET_IF_NOT_USER_RESPECTED gives 16.99 because 12 < 14; at zoom
     * 15 the zoom is kept. ZOOM_RESET gives 16.99 whatever the current zoom.
     */
    private float zoomFor(ZoomMode zoomMode) {
        float zoomLevel = getZoom();
        switch (zoomMode) {
        case ZOOM_RESET:
            zoomLevel = 16.99F;
            break;
        case ZOOM_RESET_IF_NOT_USER_RESPECTED:
            if (!isZoomSufficient(zoomLevel)) {
                zoomLevel = 16.99F;
            }
            break;
        case ZOOM_KEEP:
        default:
            break;
        }
        return zoomLevel;
    }

    private boolean isZoomAcceptable() {
        return isZoomSufficient(getZoom());
    }

    /**
     * 14.0 is the lowest zoom that a conditional reset leaves untouched.
     */
    private boolean isZoomSufficient(float zoomLevel) {
        return zoomLevel >= 14.0F;
    }

    /**
     * Shows/hides the pickup marker's info window without recreating the marker.
     */
    public void setPickupVisible(final boolean isVisible) {
        if (pickupMarker != null) {
            if (isVisible) {
                if (!pickupMarker.g()) {
                    pickupMarker.e(); // Show
                }
            } else if (pickupMarker.g()) {
                pickupMarker.f(); // Hide
            }
        }
    }

    public boolean isZoomAdjustedByUser() {
        return zoomAdjustedByUser;
    }

    public void setZoomAdjustedByUser(boolean zoomAdjustedByUser) {
        this.zoomAdjustedByUser = zoomAdjustedByUser;
    }

    /**
     * Without a blinker nothing happens; the same holds for stopBlinking.
     */
    public void startBlinking() {
        if (blinkingMarker != null) {
            blinkingMarker.start();
        }
    }

    public void stopBlinking() {
        if (blinkingMarker != null) {
            blinkingMarker.stop();
        }
    }

    /**
     * A null or empty argument list gives null rather than bounds.
     */
    public static LatLngBounds boundsOf(LatLng... locations) {
        if (locations == null || locations.length == 0) {
            return null;
        } else {
            return boundsOfList(Arrays.asList(locations));
        }
    }

    /**
     * Null points are skipped. Returns null for a null or empty list.
     */
    public static LatLngBounds boundsOfList(List<LatLng> locations) {
        LatLngBounds bounds = null;
        if (locations != null && !locations.isEmpty()) {
            final LatLngBounds.Builder boundsBuilder = LatLngBounds.b();
            for (LatLng pickup : locations) {
                if (pickup != null) {
                    boundsBuilder.include(pickup);
                }
            }
            bounds = boundsBuilder.a();
        }
        return bounds;
    }

    /**
     * Checks whether the camera is located at the default position.
     * 
     * @return True if the camera is at the default position.
     */
    public boolean isAtDefaultPosition() {
        // The || binds last, so this is true either without a map or when the centre is exactly
        // (0, 0).
        return googleMap == null || googleMap.b().a.latitude == 0 && googleMap.b().a.longitude == 0;
    }

    /**
     * Moves map to a new location if it's in the default position (lat/lng = (0, 0)).
     * 
     * @param location The new location.
     */
    public void moveToLocation(final Location location) {
        // Moves only while the camera is still at (0, 0), so a later fix does not override a
        // position already set. The move resets bearing, tilt and zoom.
        runWhenReady(new MapReadyAction() {

            @Override
            public void apply(boolean synchronous) {
                if (isAtDefaultPosition() && location != null) {
                    moveCamera(LocationUtils.toLatLng(location), true, true, true);
                }
            }
        });
    }

    /**
     * synchronous tells the action whether it runs within the caller's own call (true) or is being
     * replayed after the map appeared (false). Several actions use it to skip animation for
     * replayed work.
     */
    private void runWhenReady(MapReadyAction callback) {
        if (googleMap != null) {
            callback.apply(true);
        } else {
            pendingActions.add(callback);
        }
    }

    /**
     * googleMap is already set when this runs, so a replayed action that calls runWhenReady runs
     * it at once instead of adding to the list being iterated.
     */
    private void flushPendingActions() {
        for (MapReadyAction pendingCallback : pendingActions) {
            pendingCallback.apply(false);
        }
        pendingActions.clear();
    }

    /**
     * The callback runs on a pre-draw pass, and only if the view then has a non-zero width and
     * height; otherwise it is not run. A null callback is ignored.
     */
    private void runWhenMapVisible(final ReadyCallback callback) {
        if (callback != null) {
            PreDrawRunner.PreDrawBuilder.of(mapView) //
                    .setAction(new Runnable() {

                        @Override
                        public void run() {
                            if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                                callback.onReady();
                            }
                        }
                    }) //
                    .enableWaitForDraw() //
                    .execute();
        }
    }

    /**
     * Work that needs the map view's laid-out size, run by runWhenMapVisible.
     */
    private interface ReadyCallback {

        void onReady();
    }

    /**
     * Unit of work passed to runWhenReady; the flag is true when it runs within the caller's own
     * call.
     */
    private interface MapReadyAction {

        public void apply(boolean synchronous);
    }

    /**
     * Receives taps on the snap marker through the marker click listener.
     */
    public void setDestinationListener(DestinationListener destinationListener) {
        this.destinationListener = destinationListener;
    }

    /**
     * Called from info-window taps on the pickup marker while the pickup flag is set.
     */
    public void setPickupListener(PickupListener pickupListener) {
        this.pickupListener = pickupListener;
    }

    /**
     * Receives the PlaceItem of a tapped favourite marker.
     */
    public void setFavoriteListener(FavoriteListener favoriteListener) {
        this.favoriteListener = favoriteListener;
    }

    /**
     * Turning debug mode off calls a() on every debug marker and drops the list. Turning it on
     * affects only markers added afterwards. Any exception in here is swallowed.
     */
    public void setDebugMode(boolean enabled) {
        try {
            debugMarkersEnabled = enabled;
            if (!enabled && debugMarkers != null) {
                Iterator<Marker> iterator = debugMarkers.iterator();
                while (iterator.hasNext()) {
                    Marker markerToRemove = iterator.next();
                    markerToRemove.a();
                }
                debugMarkers = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Adds a debug copy at the same position as a marker just added. It changes the caller's
     * MarkerOptions in place, setting a centred anchor and the debug icon, after the caller has
     * already used them. Once 20 debug markers exist, the oldest are removed first, so the 21st
     * addition drops entry 0.
     */
    private void addDebugMarker(final MarkerOptions options) {
        if (debugMarkersEnabled) {
            runWhenReady(new MapReadyAction() {

                @Override
                public void apply(boolean synchronous) {
                    try {
                        if (debugMarkers == null) {
                            debugMarkers = new ArrayList<Marker>(20);
                        }
                        while (debugMarkers.size() >= 20) {
                            debugMarkers.remove(0).a();
                        }
                        options.a(0.5f, 0.5f).icon(BitmapDescriptorFactory.fromResource(R.drawable.debug_mapicon_location));
                        debugMarkers.add(googleMap.addMarker(options));
                    } catch (Exception ex) {
                    }
                }

            });
        }

    }
}
