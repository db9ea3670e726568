/*
 * Holds three comma-separated lists of language codes as lazy strings, so no list is built until
 * its `value` is first read.
 */
package app.ocr.photo.transform

/**
 * The lists are not sorted, so tests of order or position must not assume any.
 */
object LanguageLists {

    val latinTags : Lazy<String> = lazy { "af,ca,da,nl,en,fi,fr,de,hu,it,no,pl,pt,ro,es,sv,tr,sw,sq,hr,cs,et,tl,is,id,lv,lt,ms,sr,sk,sl,vi" }

    val nonLatinTags : Lazy<String> = lazy {  "ar,hy,be,bn,bg,zh,el,gu,iw,hi,ja,kn,km,ko,lo,mk,ml,mr,ne,fa,pa,ru,ta,te,th,uk,yi" }

    val allTags : Lazy<String> = lazy { "en,hi,de,lo,ps,pt,lt,hr,lv,hu,hy,uk,yo,mg,ur,ig,mk,haw,ml,mn,af,mr,uz,id,ms,el,mt,eo,is,it,am,my,es,zh,he,et,eu,ar,vi,nb,ja,ne,az,fa,zu,ro,nl,be,fi,ru,bg,bn,fr,bs,fy,ka,si,sk,sl,ga,sn,so,gd,ca,sq,sr,kk,km,kn,sv,ko,sw,gl,ta,gu,ky,cs,xh,pa,te,tg,th,cy,lb,ha,pl,da,tr,co,ht,jv,rw,ku,la,mi,ny,or,sm,st,sd,su,tl,tt,tk,ug,yi,ceb,hmn,no" }
}
