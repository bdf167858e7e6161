/*
 * Asks the package manager which activity of this app answers the launcher intent. It checks that
 * there is exactly one and that it is LoginActivity. It then starts that activity with the same
 * intent under Robolectric and checks that its login button and email field are on screen.
 * PruebaBase supplies the context and points the app at the local backend.
 */
package com.melsavio.memories;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.melsavio.memories.activities.credenciales.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** La actividad lanzadora del manifiesto arranca y muestra su pantalla. */
public class LanzadorTest extends PruebaBase {

    @Test
    public void elLanzadorAbreElLoginConSuFormulario() throws Exception {
        Intent lanzar = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(contexto.getPackageName());
        List<ResolveInfo> lanzadores = contexto.getPackageManager().queryIntentActivities(lanzar, 0);
        assertEquals(1, lanzadores.size());
        assertEquals(LoginActivity.class.getName(), lanzadores.get(0).activityInfo.name);

        // Loading the class by the resolved name, rather than using LoginActivity directly, starts
        // whatever the manifest actually declares as launcher.
        Class<? extends Activity> clase = Class.forName(lanzadores.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity pantalla = Robolectric.buildActivity(clase, lanzar).setup().get();
        assertTrue(pantalla.findViewById(R.id.btnLogin).isShown());
        assertTrue(pantalla.findViewById(R.id.etLoginCorreo).isShown());
    }
}
