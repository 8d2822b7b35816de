/*
 * Builds the sign-in or sign-up screen in code and replaces the activity's content with it. The
 * constructor lays out a cover image with a logo, a form whose fields depend on the mode, a submit
 * button, a status line and a button that switches mode by building a fresh screen. Submitting
 * checks the fields in a fixed order, disables the button and passes the credentials and this
 * screen to CloudClient.auth. failed restores the button and shows a message. The helpers text,
 * space and input create and attach each view.
 */
package com.ixrizo.app;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class LoginScreen {
    /**
     * ARGB colors shared by the views on this screen; input also uses a darker stroke color of its
     * own.
     */
    static final int BG=0xFF10252A, PANEL=0xFF19343A, GOLD=0xFFF6C85E, TEXT=0xFFF8F0DE, MUTED=0xFFB8C8C5;
    /**
     * The sign-up-only fields stay null in sign-in mode, so code that reads them must check the
     * mode first, as the click handler does.
     */
    final MainActivity activity; final boolean signup; LinearLayout content; EditText fullName, phone, country, city, postal, nickname, instagram, facebook, email, password, confirm; Button submit; TextView status;
    LoginScreen(MainActivity activity, boolean startInSignup, String message) {
        this.activity=activity; this.signup=startInSignup;
        // Setting the content view here discards whatever screen was showing, so creating a
        // LoginScreen is enough to switch to it; screen records on the activity which screen is
        // active.
        ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(true); scroll.setBackgroundColor(BG); activity.setContentView(scroll); activity.screen="login";
        FrameLayout root=new FrameLayout(activity); scroll.addView(root);
        // Content width is the screen width capped at 650 dp, and the content is centered in the
        // frame when the screen is wider.
        content=new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); int width=Math.min(activity.getResources().getDisplayMetrics().widthPixels,activity.dp(650));
        root.addView(content,new FrameLayout.LayoutParams(width,-2,Gravity.TOP|Gravity.CENTER_HORIZONTAL));
        // Keeps the cover at a 1672:941 aspect ratio of the content width; for a 1080 px width
        // this is round(941*1080/1672) = 608 px.
        int coverHeight=Math.round(941f*width/1672f);
        FrameLayout cover=new FrameLayout(activity); content.addView(cover,new LinearLayout.LayoutParams(-1,coverHeight));
        ImageView portada=new ImageView(activity); portada.setImageResource(R.drawable.portada_rio); portada.setScaleType(ImageView.ScaleType.FIT_XY);
        cover.addView(portada,new FrameLayout.LayoutParams(-1,-1));
        ImageView logo=new ImageView(activity); logo.setImageResource(R.drawable.logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("The Fisherman");
        // The logo is 24% of the width in a 3:2 box; at a 1080 px width that is 259 by 173 px,
        // placed 49 px from the left and 73 px (12% of 608) from the top.
        int logoWidth=Math.round(width*0.24f), logoHeight=Math.round(logoWidth*2f/3f);
        FrameLayout.LayoutParams logoParams=new FrameLayout.LayoutParams(logoWidth,logoHeight,Gravity.TOP|Gravity.LEFT);
        logoParams.leftMargin=Math.round(width*0.045f); logoParams.topMargin=Math.round(coverHeight*0.12f); cover.addView(logo,logoParams);
        LinearLayout form=new LinearLayout(activity); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(activity.dp(22),activity.dp(22),activity.dp(22),activity.dp(28));
        content.addView(form);
        TextView kicker=text("RÍO GRANDE  ·  TIERRA DEL FUEGO",12,GOLD); kicker.setTypeface(null,Typeface.BOLD); space(form,kicker,-2,10);
        TextView title=text(startInSignup?"Crear cuenta / Sign up":"Ingresar al diario / Sign in",25,TEXT); title.setTypeface(null,Typeface.BOLD); space(form,title,-2,8);
        space(form,text(startInSignup?"Usá tu correo para crear tu galería privada.":"Usá tu cuenta de The Fisherman para acceder a tus capturas.",15,MUTED),-2,16);
        // Profile fields are created only in sign-up mode, and their order here is their order on
        // screen.
        if(startInSignup){
            fullName=input(form,"Nombre completo / Full name",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            phone=input(form,"Teléfono con código de país / Phone",InputType.TYPE_CLASS_PHONE);
            country=input(form,"País / Country",InputType.TYPE_CLASS_TEXT);
            city=input(form,"Ciudad / City",InputType.TYPE_CLASS_TEXT);
            postal=input(form,"Código postal / Postal code",InputType.TYPE_CLASS_TEXT);
            nickname=input(form,"Apodo de pesca (opcional) / Fishing nickname",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            instagram=input(form,"Instagram (opcional / optional)",InputType.TYPE_CLASS_TEXT);
            facebook=input(form,"Facebook (opcional / optional)",InputType.TYPE_CLASS_TEXT);
        }
        email=input(form,"Correo / Email",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password=input(form,"Contraseña / Password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        if(startInSignup) confirm=input(form,"Repetir contraseña / Confirm password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        submit=new Button(activity); submit.setAllCaps(false); submit.setText(startInSignup?"Crear cuenta / Sign up":"Ingresar / Sign in"); submit.setTextColor(BG); submit.setBackgroundTintList(ColorStateList.valueOf(GOLD)); space(form,submit,48,8);
        // A null message leaves the status line empty.
        status=text(message==null?"":message,14,MUTED); space(form,status,-2,8);
        submit.setOnClickListener(view->{
            // The email is trimmed but the password is taken exactly as typed, so spaces count
            // toward its length and toward the confirmation match.
            String mail=email.getText().toString().trim(), pass=password.getText().toString(); boolean valid=true;
            if(startInSignup){
                // Country, city and postal code are checked in that order, and only the first
                // empty one gets an error.
                for(EditText required:new EditText[]{country,city,postal}) if(required.getText().toString().trim().isEmpty()){required.setError("Campo obligatorio / Required"); valid=false; break;}
                // Each later check runs only while valid is still true, so at most one field shows
                // an error per tap.
                if(valid && fullName.getText().toString().trim().length()<2){fullName.setError("Ingresá tu nombre completo / Enter your full name"); valid=false;}
                String phoneValue=phone.getText().toString().trim();
                String digits=phoneValue.replaceAll("[^0-9]","");
                // The raw value may hold only digits, spaces, plus signs, hyphens and parentheses,
                // 7 to 30 characters, and must carry 7 to 15 digits. "+54 (2964) 12-3456" passes
                // with 12 digits, while "+1 555" is too short for the pattern.
                if(valid && (!phoneValue.matches("[+0-9 ()\\-]{7,30}") || digits.length()<7 || digits.length()>15)){phone.setError("Ingresá un teléfono válido / Enter a valid phone"); valid=false;}
                if(valid && nickname.getText().toString().trim().length()>80){nickname.setError("Máximo 80 caracteres"); valid=false;}
            }
            if(valid && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()){email.setError("Correo válido / Valid email"); valid=false;}
            // Sign-in accepts any non-empty password; sign-up requires at least 8 characters.
            if(valid && (pass.isEmpty() || (startInSignup && pass.length()<8))){password.setError("Contraseña válida / Valid password"); valid=false;}
            if(valid && startInSignup && !pass.equals(confirm.getText().toString())){confirm.setError("No coinciden / Does not match"); valid=false;}
            if(!valid) return;
            // Disabling submit blocks repeat requests until failed re-enables it.
            submit.setEnabled(false); status.setText("Conectando / Connecting…"); CloudClient.auth(activity,mail,pass,startInSignup,this);
        });
        Button mode=new Button(activity); mode.setAllCaps(false); mode.setTextColor(GOLD); mode.setText(startInSignup?"Ya tengo cuenta / I have an account":"Crear cuenta / Sign up"); mode.setBackgroundColor(Color.TRANSPARENT);
        // Tapping builds a new screen in the other mode with no message, which replaces this one.
        space(form,mode,44,2); mode.setOnClickListener(view->new LoginScreen(activity,!startInSignup,null));
        // Recovery is offered only in sign-in mode, and it passes whatever is in the email field
        // at the time of the tap.
        if(!startInSignup){TextView reset=text("Recuperar contraseña / Reset password",14,MUTED); reset.setPadding(0,activity.dp(8),0,activity.dp(8)); space(form,reset,-2,0); reset.setOnClickListener(view->CloudClient.recover(activity,email.getText().toString().trim()));}
    }
    /**
     * Counterpart to the disable on submit: it re-enables the button and shows text in the status
     * line.
     */
    void failed(String text){ submit.setEnabled(true); status.setText(text); }
    TextView text(String value,int sp,int color){TextView view=new TextView(activity); view.setText(value); view.setTextSize(sp); view.setTextColor(color); return view;}
    /**
     * Adds a full-width child with a bottom margin in dp. A negative height such as -2 (wrap
     * content) is passed through unchanged, and any other height is converted from dp.
     */
    void space(LinearLayout parent, View view, int height, int margin){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,height<0?height:activity.dp(height)); p.bottomMargin=activity.dp(margin); parent.addView(view,p);}
    /**
     * Creates a single-line field, 48 dp high, on a rounded panel background with a 1 dp stroke,
     * and adds it to parent with a 10 dp gap below.
     */
    EditText input(LinearLayout parent,String hint,int type){EditText field=new EditText(activity); field.setSingleLine(true); field.setInputType(type); field.setHint(hint); field.setTextColor(TEXT); field.setHintTextColor(MUTED); GradientDrawable box=activity.box(PANEL,10); box.setStroke(activity.dp(1),0xFF35545A); field.setBackground(box); field.setPadding(activity.dp(14),0,activity.dp(14),0); space(parent,field,48,10); return field;}
}
