// Stand-in for android.support.v7.app.MediaRouteChooserDialog (support library mediarouter): a
// plain framework dialog listing the enabled routes that match its selector. While showing it
// scans actively; a click selects the route and dismisses the dialog.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class MediaRouteChooserDialog extends Dialog {
    private final MediaRouter mRouter;
    private final MediaRouter.Callback mCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            refreshRoutes();
        }
    };
    private MediaRouteSelector mSelector = MediaRouteSelector.EMPTY;
    private ArrayAdapter<MediaRouter.RouteInfo> mAdapter;
    private boolean mStarted;

    public MediaRouteChooserDialog(Context context) {
        super(context);
        mRouter = MediaRouter.getInstance(context);
    }

    public MediaRouteSelector getRouteSelector() {
        return mSelector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null)
            throw new IllegalArgumentException("selector must not be null");
        if (mSelector.equals(selector))
            return;
        mSelector = selector;
        if (mStarted) {
            mRouter.removeCallback(mCallback);
            mRouter.addCallback(selector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        }
        refreshRoutes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");

        mAdapter = new ArrayAdapter<MediaRouter.RouteInfo>(getContext(), android.R.layout.simple_list_item_2,
                android.R.id.text1, new ArrayList<MediaRouter.RouteInfo>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                MediaRouter.RouteInfo route = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(route.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(route.getDescription());
                return view;
            }
        };
        ListView listView = new ListView(getContext());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MediaRouter.RouteInfo route = mAdapter.getItem(position);
                if (route.isEnabled()) {
                    route.select();
                    dismiss();
                }
            }
        });
        TextView empty = new TextView(getContext());
        empty.setText("Searching for devices\u2026");
        empty.setPadding(32, 32, 32, 32);
        listView.setEmptyView(empty);

        FrameLayout content = new FrameLayout(getContext());
        content.addView(listView);
        content.addView(empty);
        setContentView(content);
        refreshRoutes();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This stub scans from onStart to onStop, while the library's dialog adds and removes its
        // callback when its window is attached and detached.
        mStarted = true;
        mRouter.addCallback(mSelector, mCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
        refreshRoutes();
    }

    @Override
    protected void onStop() {
        mStarted = false;
        mRouter.removeCallback(mCallback);
        super.onStop();
    }

    /** Lists the routes that are enabled and match the selector. */
    public void refreshRoutes() {
        if (mAdapter == null)
            return;
        ArrayList<MediaRouter.RouteInfo> routes = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : mRouter.getRoutes()) {
            // Keeps only enabled routes that match the selector, in the router's own order; the
            // library's dialog also leaves out the default route and sorts the list by route name.
            if (route.isEnabled() && route.matchesSelector(mSelector))
                routes.add(route);
        }
        mAdapter.clear();
        mAdapter.addAll(routes);
    }
}
