/*
 * The app's one activity. It builds every screen in code (home, catch form, capture manager; the
 * sign-in screen, weather screen and dialogs come from the helper classes it hands itself to),
 * keeps the signed-in account's catch records in a JSON file under profile(), and routes activity
 * and permission results to the helpers. A saved session opens home; without one, sign-in.
 */
package com.ixrizo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every screen is rebuilt into a fresh ScrollView by init(), so the widget fields below only hold
 * views of the screen that is showing. The screen key tells callbacks such as onActivityResult
 * which screen that is.
 */
public class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult. onActivityResult matches CAMERA and MAP against
     * them, so the form's photo and map results are told apart.
     */
    static final int CAMERA=1, MAP=2;
    /**
     * records mirrors records.json of the current profile and is replaced whole by load(). editing
     * is -1 for a new catch or the index being edited. lat/lon stay null when the catch has no
     * location. photo is a file name inside photos(), not a path.
     */
    JSONArray records=new JSONArray(); String account, screen="", photo; int editing=-1, nextId=1; boolean resumed; Double lat, lon;
    /**
     * The form inputs are created again on each form() call and read by save(). where and picture
     * are refreshed by showPlace(). weatherSlot exists only on the home screen.
     */
    EditText fisher, nicknameField, place, species, time, length, girth, weight; CheckBox publicBox; TextView where; ImageView picture; LinearLayout body, weatherSlot; WeatherAuto weatherAuto;

    /**
     * weatherAuto must exist before login() or open() runs, because login() stops it and home()
     * starts it.
     */
    @Override protected void onCreate(Bundle state){ super.onCreate(state); weatherAuto=new WeatherAuto(this); JSONObject session=new SessionStore(this).load(); if(session!=null) open(session); else login(false,null); }
    /**
     * Weather updates restart on resume only when home is showing; init() stopped them for every
     * other screen.
     */
    @Override protected void onResume(){ super.onResume(); resumed=true; if(screen.equals("home")) weatherAuto.start(); }
    /**
     * Updates stop before super.onPause(), so nothing keeps running while the activity is paused.
     */
    @Override protected void onPause(){ resumed=false; weatherAuto.stop(); super.onPause(); }
    /** Back on the sign-in screen keeps the app signed out on home, where the account panel offers sign-in. */
    @Override public void onBackPressed(){ if(screen.equals("login")){ load(); home(); } else super.onBackPressed(); }

    /** Sets the signed-in account from a session and loads its records. */
    void open(JSONObject session){ CloudClient.user=account=session.optString("user_id"); CloudClient.token=session.optString("access_token"); CloudClient.refresh=session.optString("refresh_token"); load(); home(); }
    /**
     * open() runs before SyncJob.start because the job reads account and returns at once while it
     * is null. Saving the session first lets a restart reopen this account.
     */
    void authenticated(JSONObject session){ new SessionStore(this).save(session); open(session); CloudPull.start(this,false); SyncJob.start(this); }
    /**
     * Weather updates are stopped here because the sign-in screen is not built through init(),
     * which would otherwise stop them.
     */
    void login(boolean signup,String message){ weatherAuto.stop(); new LoginScreen(this,signup,message); }
    /**
     * records is reset so the sign-in screen and a later home cannot show the previous account's
     * catches before load() runs again.
     */
    void signOut(){ new SessionStore(this).clear(); CloudClient.user=CloudClient.token=CloudClient.refresh=null; account=null; records=new JSONArray(); login(false,null); }

    /**
     * Each account gets its own directory, and a signed-out user shares "local". mkdirs runs on
     * every call, so callers can write into the result straight away.
     */
    File profile(){ File dir=new File(getFilesDir(),"profiles/"+(account==null?"local":account)); dir.mkdirs(); return dir; }
    /**
     * Photo file names stored in records resolve against this directory. That places them under
     * the same account's profile.
     */
    File photos(){ File dir=new File(profile(),"photos"); dir.mkdirs(); return dir; }
    /**
     * Any failure to read or parse, such as no file on a first run, leaves records empty. nextId
     * becomes one past the highest stored id: ids 1, 4 and 2 give 5, and an empty list gives 1.
     */
    void load(){ records=new JSONArray(); nextId=1; try(InputStream in=new FileInputStream(new File(profile(),"records.json"))){ ByteArrayOutputStream out=new ByteArrayOutputStream(); copy(in,out); records=new JSONArray(out.toString("UTF-8")); }catch(Exception ignored){} for(int i=0;i<records.length();i++) nextId=Math.max(nextId,records.optJSONObject(i).optInt("id")+1); }
    /**
     * The whole array is rewritten on each call. Callers move on only when this returns true; on
     * false the user has already seen the toast.
     */
    boolean persist(){ try(OutputStream out=new FileOutputStream(new File(profile(),"records.json"))){ out.write(records.toString().getBytes("UTF-8")); return true; }catch(Exception error){ toast("No se pudo guardar."); return false; } }

    /** Replaces the content with an empty scrolling screen named key, whose views go into body. */
    void init(String title,String key){ weatherAuto.stop(); setTitle(title); screen=key; weatherSlot=null; ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(0xFFEDF3F2); body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(16),dp(16),dp(16),dp(16)); scroll.addView(body); setContentView(scroll); }
    /**
     * Built on every return home, so the catch count in the title reflects the current records.
     */
    void home(){
        init("The Fisherman","home"); TextView title=label("Mis capturas: "+records.length(),22); add(body,title,-2);
        // weatherSlot is cleared again by the next init(), which makes redrawWeather a no-op while
        // home is not showing.
        weatherSlot=new LinearLayout(this); weatherSlot.setOrientation(LinearLayout.VERTICAL); add(body,weatherSlot,-2); redrawWeather();
        button(body,"Nueva captura / New catch",()->form(-1)); button(body,"Mis capturas / My catches",this::captureManager); button(body,"Pronóstico / Weather",()->Weather.open(this));
        button(body,"Exportar CSV",()->ExportTools.pick(this,false)); button(body,"Respaldo ZIP / Backup",()->ExportTools.pick(this,true));
        // button returns the Button, which lets the account entry get its icon.
        button(body,"Mi perfil / My profile",()->ProfileEditor.open(this)); button(body,"Mi cuenta / My account",()->CloudClient.panel(this)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_account,0,0,0);
        // This restarts the weather updates that init() stopped at the top of this method.
        weatherAuto.start();
    }
    /**
     * The slot is emptied first so repeated redraws replace the widget instead of stacking copies.
     */
    void redrawWeather(){ if(weatherSlot==null) return; weatherSlot.removeAllViews(); Weather.widget(this,weatherSlot); }

    /** The catch form for a new record (index -1) or for records[index]. */
    void form(int index){
        // editing is stored before the screen is built because save() uses it to choose between
        // updating and appending.
        editing=index; JSONObject item=index>=0?records.optJSONObject(index):new JSONObject(); init(index>=0?"Editar captura":"Nueva captura","form");
        fisher=field("Pescador / Fisher",item.optString("fisher"),InputType.TYPE_CLASS_TEXT); nicknameField=field("Apodo / Nickname",item.optString("nickname"),InputType.TYPE_CLASS_TEXT);
        place=field("Lugar / Place",item.optString("place"),InputType.TYPE_CLASS_TEXT); species=field("Especie / Species",item.optString("species"),InputType.TYPE_CLASS_TEXT);
        // A new catch defaults to the current time. Stored times are shown in the same dd/MM/yyyy
        // HH:mm pattern that save() parses back.
        time=field("Fecha y hora (dd/MM/aaaa HH:mm)",stamp(item.has("time")?item.optLong("time"):System.currentTimeMillis()),InputType.TYPE_CLASS_DATETIME);
        int number=InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL;
        // optString turns a stored double back into text for the field. save() parses these fields
        // again with number().
        length=field("Largo (cm)",item.optString("length"),number); girth=field("Perímetro (cm)",item.optString("girth"),number); weight=field("Peso estimado (kg)",item.optString("weight"),number);
        // Location and photo live in activity fields rather than widgets, so the map and camera
        // results can update them until save() reads them.
        lat=item.has("lat")?item.optDouble("lat"):null; lon=item.has("lon")?item.optDouble("lon"):null; photo=item.has("photo")?item.optString("photo"):null;
        where=label("",15); add(body,where,-2); button(body,"Elegir en el mapa / Map",()->{Intent intent=new Intent(this,MapActivity.class); if(lat!=null) intent.putExtra("lat",lat).putExtra("lon",lon); startActivityForResult(intent,MAP);});
        // The camera app is asked to write to a content URI. The CAMERA branch of onActivityResult
        // then copies camera.jpg from the cache directory.
        picture=new ImageView(this); picture.setAdjustViewBounds(true); add(body,picture,-2); button(body,"Tomar foto / Take photo",()->{try{startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,Uri.parse("content://com.ixrizo.app.photos/capture")).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION),CAMERA);}catch(ActivityNotFoundException error){toast("No hay cámara disponible.");}});
        // showPlace() can run only now, after where and picture have been created.
        publicBox=new CheckBox(this); publicBox.setText("Pública / Public"); publicBox.setChecked(item.optBoolean("public")); add(body,publicBox,-2); showPlace();
        button(body,"Guardar / Save",this::save); button(body,"Cancelar",this::home);
        // Only a new catch by a signed-in account gets prefilled from the account profile. An edit
        // keeps the record's own values.
        if(index<0&&account!=null){ AccountProfile.fill(this,account); AccountProfile.refresh(this); }
    }
    /**
     * Each field is appended to body, so fields appear in the order they are created.
     */
    EditText field(String hint,String text,int type){ EditText field=new EditText(this); field.setHint(hint); field.setText(text); field.setSingleLine(true); field.setInputType(type); add(body,field,-2); return field; }
    /**
     * Locale.US keeps a dot as the decimal separator, for example "Ubicación: -53.786000,
     * -67.701000". A null photo clears the image.
     */
    void showPlace(){ where.setText(lat==null?"Sin ubicación / No location":String.format(Locale.US,"Ubicación: %.6f, %.6f",lat,lon)); File file=photo==null?null:new File(photos(),photo); picture.setImageBitmap(file==null?null:ExportTools.decode(file,900)); }
    /**
     * A comma is accepted as the decimal mark, so "72,5" gives 72.5. An empty or unreadable field
     * gets an error and rethrows, which sends save() to its catch.
     */
    double number(EditText field){ try{ return Double.parseDouble(value(field).replace(',','.')); }catch(NumberFormatException error){ field.setError("Número / Number"); throw error; } }
    void save(){
        try{
            // The fields are parsed in this order and the first bad one stops the save. With both
            // length and girth empty, only length shows an error.
            double l=number(length), g=number(girth), w=number(weight); long when;
            // A bad date marks the time field and returns without saving and without the general
            // toast.
            try{ when=format().parse(value(time)).getTime(); }catch(Exception error){ time.setError("dd/MM/aaaa HH:mm"); return; }
            // An edit changes the stored object in place. A new record takes nextId and advances
            // it.
            JSONObject item=editing>=0?records.getJSONObject(editing):new JSONObject().put("id",nextId++);
            item.put("fisher",value(fisher)).put("nickname",value(nicknameField)).put("place",value(place)).put("species",value(species)).put("time",when).put("length",l).put("girth",g).put("weight",w).put("public",publicBox.isChecked());
            // Clearing lat/lon and photo when unset means an edit never keeps values the form no
            // longer has.
            if(lat!=null) item.put("lat",lat).put("lon",lon); else { item.remove("lat"); item.remove("lon"); }
            if(photo!=null) item.put("photo",photo); else item.remove("photo");
            // Only new records are appended, because edited ones are already inside records.
            if(editing<0) records.put(item);
            // home() is shown only after a successful write. If writing fails, the form stays
            // open.
            if(persist()){ toast("Captura guardada / Saved"); home(); }
        }catch(Exception error){ toast("Revisá los datos / Check the fields"); }
    }

    /**
     * Lists catches newest first. Each card keeps its own records index for editing, sharing and
     * deleting.
     */
    void captureManager(){
        init("Mis capturas","captures"); if(records.length()==0) add(body,label("Sin capturas todavía.",16),-2);
        for(int i=records.length()-1;i>=0;i--){
            JSONObject item=records.optJSONObject(i); int index=i; LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(12),dp(12),dp(12),dp(12)); card.setBackground(box(Color.WHITE,12)); add(body,card,-2);
            // The species default applies only when the key is missing; save() always writes
            // species, even when it is empty.
            add(card,label(item.optString("species","Especie sin indicar")+" · "+item.optString("fisher")+" · "+item.optString("place"),17),-2);
            // optDouble gives NaN for a missing value, and fmt shows NaN as an empty string.
            add(card,label(stamp(item.optLong("time"))+" · "+fmt(item.optDouble("length"))+" cm · "+fmt(item.optDouble("girth"))+" cm · "+fmt(item.optDouble("weight"))+" kg",14),-2);
            File file=item.has("photo")?new File(photos(),item.optString("photo")):null;
            // A thumbnail is added only when the photo file still exists on disk.
            if(file!=null&&file.exists()){ ImageView thumb=new ImageView(this); thumb.setAdjustViewBounds(true); thumb.setImageBitmap(ExportTools.decode(file,400)); thumb.setOnClickListener(v->zoom(file)); add(card,thumb,-2); }
            LinearLayout actions=new LinearLayout(this); add(card,actions,-2);
            button(actions,"Editar",()->form(index)); button(actions,"Tarjeta",()->ExportTools.shareCard(this,item)); button(actions,"Borrar",()->new AlertDialog.Builder(this).setTitle("Borrar captura").setMessage("¿Borrar esta captura?").setNegativeButton("Cancelar",null).setPositiveButton("Borrar",(d,w)->delete(index)).show());
        }
        button(body,"Volver",this::home);
    }
    /**
     * The zoom view gets a larger decode than the thumbnail. Dismissing the dialog releases its
     * bitmap.
     */
    void zoom(File file){ ZoomPhoto view=new ZoomPhoto(this,ExportTools.decode(file,2400)); Dialog dialog=new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen); dialog.setContentView(view); dialog.setOnDismissListener(d->view.release()); dialog.show(); }
    void delete(int index){
        try{
            // The photo file is removed together with the record.
            JSONObject item=(JSONObject)records.remove(index); if(item.has("photo")) new File(photos(),item.optString("photo")).delete();
            // A record that was uploaded has its cloud id queued with DeletedCaptures, so SyncJob
            // can also delete it remotely.
            if(item.has("cloud_id")) DeletedCaptures.add(profile(),Collections.singleton(item.optString("cloud_id")));
            // The list is rebuilt even when the write fails, because removing an entry shifts the
            // indices every card captured.
            if(persist()){ toast("Captura borrada."); SyncJob.start(this); } captureManager();
        }catch(Exception error){ toast("No se pudo borrar."); }
    }

    @Override protected void onActivityResult(int request,int result,Intent data){
        // Cancelled or failed results are ignored for every request.
        super.onActivityResult(request,result,data); if(result!=RESULT_OK) return;
        // Requests 40 and 41 both go to ExportTools.write, with the flag true only for 41. Request
        // 42 goes to ExportTools.saveImage.
        if(request==40||request==41){ if(data!=null&&data.getData()!=null) ExportTools.write(this,data.getData(),request==41); }
        else if(request==42){ if(data!=null&&data.getData()!=null) ExportTools.saveImage(this,data.getData()); }
        else if(request==MAP&&data!=null&&screen.equals("form")){ lat=data.getDoubleExtra("lat",0); lon=data.getDoubleExtra("lon",0); showPlace(); }
        else if(request==CAMERA&&screen.equals("form")){
            // A random name per shot means a retake never overwrites a file another record may
            // point to.
            String name=UUID.randomUUID()+".jpg";
            // photo is updated only after the copy succeeds, so a failed copy keeps the previous
            // photo.
            try(InputStream in=new FileInputStream(new File(getCacheDir(),"camera.jpg")); OutputStream out=new FileOutputStream(new File(photos(),name))){ copy(in,out); photo=name; showPlace(); }catch(IOException error){ toast("No se pudo guardar la foto."); }
        }
    }
    /**
     * Permission outcomes are not checked here; the Weather handlers receive the call and decide.
     */
    @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results){ if(request==11) Weather.locate(this); else if(request==12) weatherAuto.permissionResult(); }

    /**
     * Copies in 8 KB chunks until read reports end of stream.
     */
    static void copy(InputStream in,OutputStream out)throws IOException{ byte[] buffer=new byte[8192]; for(int n;(n=in.read(buffer))>0;) out.write(buffer,0,n); }
    /**
     * A new formatter is made on each call, since SimpleDateFormat instances are not thread-safe.
     * The pattern is day first: "05/03/2026 18:30" means 5 March.
     */
    static SimpleDateFormat format(){ return new SimpleDateFormat("dd/MM/yyyy HH:mm",new Locale("es","AR")); }
    String stamp(long time){ return format().format(new Date(time)); }
    /**
     * The Argentine locale uses a comma as decimal mark, so 72.5 shows as "72,50".
     */
    String fmt(double value){ return Double.isNaN(value)?"":String.format(new Locale("es","AR"),"%.2f",value); }
    String value(EditText field){ return field.getText().toString().trim(); }
    void toast(String text){ Toast.makeText(this,text,Toast.LENGTH_SHORT).show(); }
    /**
     * Converts dp to pixels: at density 2.0, dp(16) is 32.
     */
    int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
    GradientDrawable box(int color,int radius){ GradientDrawable box=new GradientDrawable(); box.setColor(color); box.setCornerRadius(dp(radius)); return box; }
    TextView label(String text,int sp){ TextView view=new TextView(this); view.setText(text); view.setTextSize(sp); view.setTextColor(0xFF123C48); return view; }
    /**
     * In a vertical parent, negative heights such as -2 (wrap content) pass through unchanged
     * while positive ones are dp. In a horizontal parent, every child gets weight 1 and width 0,
     * so the row is split evenly.
     */
    void add(LinearLayout parent,View view,int height){ LinearLayout.LayoutParams params=parent.getOrientation()==LinearLayout.VERTICAL?new LinearLayout.LayoutParams(-1,height<0?height:dp(height)):new LinearLayout.LayoutParams(0,-2,1); params.bottomMargin=dp(8); parent.addView(view,params); }
    /**
     * The Button is returned so callers can style it further.
     */
    Button button(LinearLayout parent,String text,Runnable action){ Button button=new Button(this); button.setAllCaps(false); button.setText(text); button.setOnClickListener(v->action.run()); add(parent,button,-2); return button; }
}
