/*
 * Background sync work: start runs DeletedCaptures.sync for the signed-in account off the UI
 * thread and takes the tokens it rotated into CloudClient; publicJpeg re-encodes a photo as a
 * fresh JPEG, so the public copy carries none of the original file's metadata.
 */
package com.ixrizo.app;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class SyncJob {
    static void start(MainActivity main){
        String user=main.account; File directory=main.profile(); Context context=main.getApplicationContext(); if(user==null) return;
        new Thread(()->{
            try{
                if(DeletedCaptures.sync(context,directory,user)==null) return;
                main.runOnUiThread(()->{ JSONObject session=new SessionStore(main).load(); if(session!=null&&user.equals(main.account)&&user.equals(session.optString("user_id"))){ CloudClient.token=session.optString("access_token"); CloudClient.refresh=session.optString("refresh_token"); } });
            }catch(Exception error){ CloudClient.message(main,"No se pudo sincronizar el borrado."); }
        }).start();
    }
    static byte[] publicJpeg(File source)throws IOException{
        Bitmap bitmap=ExportTools.decode(source,2400); if(bitmap==null) throw new IOException("Invalid image");
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try{ if(!bitmap.compress(Bitmap.CompressFormat.JPEG,90,out)) throw new IOException(); }finally{ bitmap.recycle(); }
        return out.toByteArray();
    }
}
