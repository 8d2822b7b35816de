/*
 * Builds a self-contained Leaflet map page and loads it into a WebView. asset reads the bundled
 * leaflet.js and leaflet.css. load inlines them into one HTML string with the starting point, two
 * tile layers and a pin. When selectable is true, the page also gets a tap handler that moves the
 * pin and calls the JavaScript object named Bridge. If building the page throws, a plain
 * "unavailable" page is loaded instead.
 */
package com.ixrizo.app;

import android.content.Context;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class MapDocument {
    /**
     * Reads a whole asset into memory and decodes it as UTF-8.
     */
    static String asset(Context context,String name)throws IOException{
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        try(InputStream input=context.getAssets().open(name)){MainActivity.copy(input,out);}
        return out.toString("UTF-8");
    }

    static void load(Context context,WebView web,double lat,double lon,boolean selectable){
        try{
            // Escapes any closing script tag in the library, so the inlined copy cannot end its
            // script element early.
            String script=asset(context,"leaflet.js").replace("</script","<\\/script");
            String style=asset(context,"leaflet.css");
            // The page holds a hidden status box: warning shows it on script errors or tile
            // failures, and any loaded tile hides it again. Coordinates are written with Locale.US
            // so the script always sees a decimal point.
            String html="<!doctype html><html><head><meta charset='utf-8'>"
                    +"<meta name='viewport' content='width=device-width,initial-scale=1'>"
                    +"<style>"+style+" html,body,#canvas{height:100%;width:100%;margin:0;background:#d9e6e7}.pin{background:#087e8b;border:3px solid white;border-radius:50%;box-shadow:0 1px 5px #333}#status{position:absolute;bottom:22px;left:8px;right:8px;z-index:1000;background:#fff3cf;padding:7px;font:13px sans-serif;display:none}</style></head><body><div id='canvas'></div>"
                    +"<div id='status'></div>"
                    +"<script>"+script+"</script><script>"
                    +"var statusBox=document.getElementById('status');"
                    +"function warning(t){statusBox.textContent=t;statusBox.style.display='block';}"
                    +"window.onerror=function(){warning('No se pudo cargar el mapa. Revisá la conexión.');};"
                    +String.format(Locale.US,"var lat=%.8f,lon=%.8f;",lat,lon)
                    +"var m=L.map('canvas',{maxZoom:19}).setView([lat,lon],15);"
                    +"var sat=L.tileLayer('https://services.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}',{maxZoom:19,attribution:'Tiles &copy; Esri, Maxar, Earthstar Geographics'});"
                    +"var street=L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png',{maxZoom:19,attribution:'&copy; OpenStreetMap contributors'});"
                    +"[sat,street].forEach(function(t){t.on('tileerror',function(){warning('Sin imágenes del mapa. Revisá internet o cambiá la capa.');});t.on('tileload',function(){statusBox.style.display='none';});});"
                    +"sat.addTo(m);L.control.layers({'Satélite':sat,'Calles':street}).addTo(m);"
                    +"var pin=L.marker([lat,lon],{icon:L.divIcon({className:'pin',iconSize:[18,18]})}).addTo(m);"
                    +(selectable?"m.on('click',function(e){lat=e.latlng.lat;lon=e.latlng.lng;pin.setLatLng([lat,lon]);Bridge.select(lat,lon)});":"")
                    +"setTimeout(function(){m.invalidateSize()},200);</script></body></html>";
            // JavaScript is enabled only after the page has been built.
            web.getSettings().setJavaScriptEnabled(true);
            // The fixed https base URL gives the inline page an https origin.
            web.loadDataWithBaseURL("https://localhost/",html,"text/html","UTF-8",null);
        }catch(Exception error){
            // Reached if an asset is missing or cannot be read.
            web.loadDataWithBaseURL(null,"<html><body>Mapa no disponible.</body></html>","text/html","UTF-8",null);
        }
    }
}
