/*
 * Application subclass that, when the process starts, queries the Android Bootstrap
 * TypefaceProvider for its registered icon sets.
 */
package sysatec.nfapplication;

import android.app.Application;

import com.beardedhen.androidbootstrap.TypefaceProvider;

public class BootstrapApplication extends Application{
    @Override
    public void onCreate(){
        super.onCreate();

        // アプリ起動時に登録済みのアイコンセットを取得する
        TypefaceProvider.getRegisteredIconSets();
    }
}
