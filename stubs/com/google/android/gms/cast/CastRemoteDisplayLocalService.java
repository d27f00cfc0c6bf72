// Stand-in for Google Cast (play-services-cast): the remote display service type (nothing starts it).
package com.google.android.gms.cast;

import android.app.Service;

public abstract class CastRemoteDisplayLocalService extends Service {
}
