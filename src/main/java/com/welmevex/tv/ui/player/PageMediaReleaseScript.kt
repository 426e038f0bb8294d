/*
 * Builds a self-invoking JavaScript snippet that stops and unloads media playing inside a web
 * page. It gathers the top document plus each iframe document it can read, halts any hls loader on
 * that window's player object, then empties every video element so the browser lets go of its
 * media.
 */
package com.welmevex.tv.ui.player

/**
 * Each step sits in its own try block, so a cross-origin iframe or a missing method skips only
 * that step. Videos are deduplicated against player.media, and each one is paused, stripped of
 * src, srcObject and child source URLs, then reloaded empty. The script returns false only if the
 * outer block throws.
 */
internal fun buildPageMediaReleaseScript(): String =
    """
    (function(){
        try {
            var docs = [document];
            try {
                var frames = document.querySelectorAll('iframe');
                for(var f=0;f<frames.length;f++){
                    try { if(frames[f].contentDocument) docs.push(frames[f].contentDocument); } catch(e) {}
                }
            } catch(e) {}
            for(var d=0;d<docs.length;d++){
                try {
                    var doc=docs[d], p=doc.defaultView && doc.defaultView.player;
                    if(p && p.hls){
                        try{ if(p.hls.stopLoad) p.hls.stopLoad(); }catch(e){}
                        try{ if(p.hls.detachMedia) p.hls.detachMedia(); }catch(e){}
                    }
                    var candidates=[];
                    if(p && p.media) candidates.push(p.media);
                    var videos=doc.querySelectorAll('video');
                    for(var i=0;i<videos.length;i++) {
                        if(candidates.indexOf(videos[i])<0) candidates.push(videos[i]);
                    }
                    for(var j=0;j<candidates.length;j++){
                        var v=candidates[j];
                        if(!v || typeof v.pause!=='function') continue;
                        try{v.pause();}catch(e){}
                        try{v.removeAttribute('src');}catch(e){}
                        try{v.srcObject=null;}catch(e){}
                        try{
                            var sources=v.querySelectorAll('source');
                            for(var k=0;k<sources.length;k++) sources[k].removeAttribute('src');
                        }catch(e){}
                        try{v.load();}catch(e){}
                    }
                }catch(e){}
            }
            return true;
        } catch(e) { return false; }
    })()
    """.trimIndent()
