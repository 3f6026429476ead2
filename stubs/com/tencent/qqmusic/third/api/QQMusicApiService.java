// Stand-in for the QQ Music app's bound API service ("com.tencent.qqmusic.third.api.QQMusicApiService"
// in the package com.tencent.qqmusic). The real app is not available; a run or test registers
// this binder for that intent (Robolectric: ShadowApplication.setComponentNameAndServiceForBindServiceForIntent).
package com.tencent.qqmusic.third.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QQMusicApiService extends Service {
    public static final String ACTION = "com.tencent.qqmusic.third.api.QQMusicApiService";

    @Override
    public IBinder onBind(Intent intent) {
        return QQMusicApp.get().getBinder();
    }
}
