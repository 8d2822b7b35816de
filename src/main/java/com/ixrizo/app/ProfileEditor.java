/*
 * Loads, edits and saves the signed-in user's profile metadata. open fetches the user on a
 * background thread and passes user_metadata to show on the UI thread. show builds a dialog with
 * one field per key. On save, it sends all fields back in a PUT on another thread and stores the
 * response through AccountProfile.remember.
 */
package com.ixrizo.app;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

final class ProfileEditor {
    /**
     * KEYS and LABELS are parallel arrays: index i of each describes the same field.
     */
    static final String[] KEYS={"full_name","fishing_nickname","country","city","postal_code","instagram","facebook"};
    static final String[] LABELS={"Nombre completo / Full name","Apodo / Nickname","País / Country","Ciudad / City","Código postal / Postal code","Instagram (opcional)","Facebook (opcional)"};
    /**
     * Does nothing without a token; a missing user_metadata object yields an empty profile.
     */
    static void open(MainActivity activity){ String token=CloudClient.token; if(token==null)return; activity.toast("Cargando perfil / Loading profile"); new Thread(()->{try{CloudClient.Response response=CloudClient.request("/auth/v1/user","GET",null,null,token,false); CloudClient.ok(response); JSONObject data=new JSONObject(response.text()).optJSONObject("user_metadata"); JSONObject profile=data==null?new JSONObject():data; activity.runOnUiThread(()->show(activity,token,profile));}catch(Exception error){CloudClient.message(activity,"No se pudo cargar el perfil.");}}).start(); }
    /**
     * The full name falls back through full_name, display_name and name via AccountProfile.clean;
     * the other fields default to empty.
     */
    static void show(MainActivity activity,String token,JSONObject profile){ScrollView scroll=new ScrollView(activity); LinearLayout form=new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(activity.dp(18),0,activity.dp(18),0); scroll.addView(form); EditText[] fields=new EditText[KEYS.length]; for(int i=0;i<KEYS.length;i++){EditText field=new EditText(activity); field.setSingleLine(true); field.setHint(LABELS[i]); String value=i==0?AccountProfile.clean(profile,"full_name","display_name","name"):profile.optString(KEYS[i],""); field.setText(value); form.addView(field); fields[i]=field;}
    // Save gets no listener here; the working one is attached once the dialog is shown.
    AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("Mi perfil / My profile").setView(scroll).setNegativeButton("Cancelar",null).setNeutralButton("Mis capturas",(d,w)->activity.captureManager()).setPositiveButton("Guardar",null).create();
    // Replacing the positive button's listener after the dialog shows keeps the dialog open when a
    // check fails. Indices 0, 2, 3 and 4 are full name, country, city and postal code.
    // display_name copies the full name, and the button stays disabled unless the request fails.
    dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button->{for(int index:new int[]{0,2,3,4})if(fields[index].getText().toString().trim().isEmpty()){fields[index].setError("Obligatorio / Required");return;} try{JSONObject data=new JSONObject(); for(int i=0;i<KEYS.length;i++)data.put(KEYS[i],fields[i].getText().toString().trim()); data.put("display_name",fields[0].getText().toString().trim()); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); new Thread(()->{try{byte[] body=CloudClient.bytes(new JSONObject().put("data",data)); CloudClient.Response response=CloudClient.request("/auth/v1/user","PUT",body,"application/json",token,false); CloudClient.ok(response); AccountProfile.remember(activity,new JSONObject(response.text())); activity.runOnUiThread(()->{dialog.dismiss();activity.toast("Perfil guardado / Profile saved");});}catch(Exception error){activity.runOnUiThread(()->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);activity.toast("No se pudo guardar el perfil.");});}}).start();}catch(Exception error){activity.toast("Datos inválidos.");}})); dialog.show(); }
}
