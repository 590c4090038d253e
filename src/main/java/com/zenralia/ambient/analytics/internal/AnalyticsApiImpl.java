package com.zenralia.ambient.analytics.internal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zenralia.ambient.IAmbientClientService;
import com.zenralia.ambient.analytics.AnalyticsApi;
import com.zenralia.ambient.analytics.Event;
import com.zenralia.ambient.common.api.AmbientApiClient;
import com.zenralia.ambient.common.api.CommonStatusCodes;
import com.zenralia.ambient.common.api.PendingResult;
import com.zenralia.ambient.common.api.Result;
import com.zenralia.ambient.common.api.internal.BaseResult;
import com.zenralia.ambient.common.api.internal.ServiceApi;
import com.zenralia.ambient.internal.AnalyticsContract.AnalyticsCustomFieldContract;
import com.zenralia.ambient.internal.AnalyticsContract.AnalyticsEventContract;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Analytics over the Ambient host. The client binds the host's client service; once it is
 * connected, each event is stored with its custom fields in the app's own
 * {@link com.zenralia.ambient.analytics.provider.AnalyticsProvider}, where the host collects it.
 */
public class AnalyticsApiImpl extends ServiceApi<IAmbientClientService, AnalyticsApi.Options>
        implements AnalyticsApi {

    private static final String TAG = "SDK.AnalyticsApi";

    /**
     * Action of the host service bound for analytics. The intent is limited to the host package.
     */
    public static final String ACTION_BIND_ANALYTICS_SERVICE =
            "com.zenralia.ambient.intent.action.BIND_ANALYTICS_SERVICE";
    private static final String HOST_PACKAGE = "com.zenralia.ambient.core";

    // Codes from AnalyticsApi.StatusCodes.
    private static final int STATUS_INVALID_PARAMETERS = 10003;
    private static final int STATUS_MALFORMED_EVENT = 10004;

    public AnalyticsApiImpl() {
    }

    @Override
    protected IAmbientClientService getInterface(IBinder binder) {
        return IAmbientClientService.Stub.asInterface(binder);
    }

    @Override
    protected Intent getServiceIntent() {
        return new Intent(ACTION_BIND_ANALYTICS_SERVICE).setPackage(HOST_PACKAGE);
    }

    @Override
    public Set<String> getDescriptor() {
        return Collections.singleton(AnalyticsApi.class.getName());
    }

    /**
     * The call runs once the host service is connected, or at once if the client is not
     * connecting. Its result is an {@link EventResult}.
     */
    @Override
    @SuppressWarnings("unchecked")
    public PendingResult<Result> sendEvent(final AmbientApiClient client, final Event event) {
        ServiceCall<EventResult> call = new ServiceCall<EventResult>(client, new EventResult()) {
            @Override
            protected void execute(IAmbientClientService remote, EventResult result) {
                if (client == null || event == null) {
                    result.mStatusCode = STATUS_INVALID_PARAMETERS;
                } else if (TextUtils.isEmpty(event.getCategory().trim())
                        || TextUtils.isEmpty(event.getAction().trim())) {
                    result.mStatusCode = STATUS_MALFORMED_EVENT;
                } else if (remote == null) {
                    result.mStatusCode = CommonStatusCodes.SERVICE_MISSING;
                } else if (storeEvent(client.getAppContext(), event)) {
                    result.mStatusCode = CommonStatusCodes.SUCCESS;
                }
            }
        };
        return (PendingResult<Result>) (PendingResult<?>) enqueue(call);
    }

    /**
     * Inserts the event, then its custom fields. If a field cannot be stored, the event is
     * deleted again along with the fields already stored.
     */
    private static boolean storeEvent(Context context, Event event) {
        final ContentResolver resolver = context.getContentResolver();
        final String pkg = context.getPackageName();
        try {
            ContentValues values = new ContentValues();
            values.put(AnalyticsEventContract.CATEGORY, event.getCategory());
            values.put(AnalyticsEventContract.ACTION, event.getAction());
            values.put(AnalyticsEventContract.TIME, event.getTimeStamp());
            long eventId = insertedId(resolver.insert(AnalyticsEventContract.eventsUri(pkg), values));
            if (eventId < 0) {
                Log.w(TAG, "Could not store event " + event.getCategory() + "/" + event.getAction());
                return false;
            }

            for (Map.Entry<String, Object> field : event.getCustomFields().valueSet()) {
                ContentValues fieldValues = new ContentValues();
                fieldValues.put(AnalyticsCustomFieldContract.EVENT_ID, eventId);
                fieldValues.put(AnalyticsCustomFieldContract.LABEL, field.getKey());
                Object value = field.getValue();
                if (value instanceof Number) {
                    fieldValues.put(AnalyticsCustomFieldContract.VALUE_FLOAT,
                            ((Number) value).doubleValue());
                } else if (value != null) {
                    fieldValues.put(AnalyticsCustomFieldContract.VALUE_TEXT, value.toString());
                }
                if (insertedId(resolver.insert(AnalyticsCustomFieldContract.customFieldsUri(pkg),
                        fieldValues)) < 0) {
                    Log.w(TAG, "Could not store field " + field.getKey());
                    resolver.delete(AnalyticsEventContract.eventsUri(pkg), null,
                            new String[] { String.valueOf(eventId) });
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            // For instance, the app does not declare the analytics provider.
            Log.e(TAG, "Could not store event", e);
            return false;
        }
    }

    private static long insertedId(Uri uri) {
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    /**
     * Outcome of {@link #sendEvent}: {@link CommonStatusCodes#SUCCESS} when the event was stored,
     * otherwise a code of {@link CommonStatusCodes} or {@link AnalyticsApi.StatusCodes}.
     */
    public static final class EventResult extends BaseResult {
        private volatile int mStatusCode = CommonStatusCodes.INTERNAL_ERROR;

        public int getStatusCode() {
            return mStatusCode;
        }

        public boolean isSuccess() {
            return mStatusCode == CommonStatusCodes.SUCCESS;
        }

        @Override
        public String toString() {
            return AnalyticsApi.StatusCodes.getStatusCodeString(mStatusCode);
        }
    }
}
