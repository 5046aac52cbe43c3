/*
 * Stand-in for the system's media projection service, which Robolectric lacks: it grants a
 * MediaProjection without asking the user. The binder behind it accepts every call (booleans are
 * true, ints 0, the rest null). The caller registers its callback before capturing, as an app does.
 */
package com.lge.lib.lgcast.stubs;

import android.content.Context;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import java.lang.reflect.Proxy;

public final class ProjectionService {

    private ProjectionService() {
    }

    public static MediaProjection getMediaProjection(Context context) {
        IMediaProjection binder = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    return null;
                });
        return new MediaProjection(context, binder);
    }
}
