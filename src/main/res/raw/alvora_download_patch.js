// Hands files the page makes itself (blob: and data: links, and links with a download
// attribute) to window.AlvoraDownload.saveBase64, which the download listener cannot do:
// it gets no name for a blob: URL, and pages revoke blob URLs right after the click.
(function(){
if(window.__alvoraDownloadPatched)return;
window.__alvoraDownloadPatched=true;
var blobs={};
var create=URL.createObjectURL;
URL.createObjectURL=function(o){
var u=create.apply(URL,arguments);
if(o instanceof Blob)blobs[u]=o;
return u;};
function wanted(a){
var h=a.href||'';
return a.hasAttribute('download')||h.indexOf('blob:')===0||h.indexOf('data:')===0;}
function nameOf(a){
var n=a.getAttribute('download');
if(n)return n;
var p=(a.href||'').split(/[?#]/)[0].split('/');
return p[p.length-1];}
function save(a){
var h=a.href,n=nameOf(a);
var got=blobs[h]?Promise.resolve(blobs[h]):fetch(h).then(function(r){return r.blob();});
got.then(function(b){
var fr=new FileReader();
fr.onloadend=function(){
var s=String(fr.result);
window.AlvoraDownload.saveBase64(n,b.type,s.substring(s.indexOf(',')+1));};
fr.readAsDataURL(b);
}).catch(function(e){try{console.error('Download failed: '+((e&&e.message)||e));}catch(x){}});}
function take(a,e){
if(!window.AlvoraDownload||!wanted(a))return false;
if(e)e.preventDefault();
save(a);
return true;}
document.addEventListener('click',function(e){
try{var a=e.target&&e.target.closest&&e.target.closest('a');if(a)take(a,e);}catch(x){}
},true);
var click=HTMLAnchorElement.prototype.click;
HTMLAnchorElement.prototype.click=function(){
try{if(!this.isConnected&&take(this))return;}catch(x){}
return click.apply(this,arguments);};
})();
