// The ui page of view 1 (toolbar and panel); ~Text~ is translated by tr() when the page is built.
static const char* SEITE = R"Z(<!doctype html><meta charset=utf-8><meta name=viewport content="width=device-width,initial-scale=1">
<style>
body{margin:0;font:16px sans-serif}
#l{display:flex;gap:4px;align-items:center;height:56px;padding:0 4px;box-sizing:border-box;background:#24287A}
#a{flex:1;min-width:0;height:40px;border:0;border-radius:20px;padding:0 12px;font-size:16px}
button{min-height:40px;border:0;border-radius:8px;background:#3A40B0;color:#fff;padding:0 10px;margin:2px}
#p{position:fixed;top:56px;bottom:0;left:0;right:0;overflow:auto;padding:0 12px;background:#fff;color:#111}
#p button{background:#E3E5FA;color:#111}
.c button{font-weight:bold}
</style>
<div id=l><button onclick=s('zurueck')>~Zurück~</button><input id=a placeholder="~Suche oder Adresse~" onkeydown="if(event.key=='Enter')s('go',a.value)"><button onclick=s('neuladen')>~Neu laden~</button><button id=n onclick=s('menue')>1</button><button onclick=s('menue')>~Menü~</button></div>
<div id=p hidden><p id=m></p>
<h3>~Tabs~</h3><div id=t></div><button onclick=s('tab-neu')>~Neuer Tab~</button>
<h3>~Seite~</h3><button onclick=s('teilen')>~Teilen~</button><button onclick=s('app-oeffnen')>~In App öffnen~</button><button onclick=s('cookies-loeschen')>~Cookies löschen~</button><button onclick=s('pdf-oeffnen')>~PDF öffnen~</button>
<h3>~Einstellungen~</h3><label>~Nachtmodus~ <select id=nacht onchange=s('nacht',value)><option value=0>~System~<option value=1>~Hell~<option value=2>~Dunkel~</select></label>
<label>~Textgröße~ <select id=zoom onchange=s('zoom',value)><option>75<option>100<option>125<option>150<option>200</select></label>
<h3>~Downloads~</h3><div id=d></div>
<h3>~Tresor~</h3><div id=v></div><button onclick=s('tresor-auf')>~Tresor entsperren~</button><br>
<input id=tz placeholder=~Ziel~><input id=tn placeholder=~Nutzer~><input id=tp type=password placeholder=~Passwort~><button onclick="s('tresor-neu',tz.value,tn.value,tp.value)">~Speichern~</button>
<p><button onclick=s('schliessen')>~Schließen~</button></div>
<script>
function s(){ipc.postMessage([].join.call(arguments,'\t'))}
function h(x){var e=document.createElement('i');e.textContent=x;return e.innerHTML}
function k(c,i,x){return '<button onclick="s(\''+c+'\','+i+')">'+x+'</button>'}
var Z=['~läuft~','~fertig~','~fehlgeschlagen~'],ui={
z:function(o){n.textContent=o.t.length;if(document.activeElement!=a)a.value=o.a;p.hidden=!o.p;nacht.value=o.n;zoom.value=o.z;
t.innerHTML=o.t.map(function(x){return '<div'+(x[0]==o.c?' class=c>':'>')+k('tab',x[0],h(x[1]||x[2])+(x[3]?' …':''))+k('tab-zu',x[0],'×')+'</div>'}).join('');
d.innerHTML=o.d.map(function(x,i){return '<div>'+k('download',i,h(x[0]))+' '+Z[x[1]]+' '+x[2]+' kB</div>'}).join('');
v.innerHTML=o.v.map(function(x,i){return '<div>'+h(x[0])+' · '+h(x[1])+k('tresor-kopieren',i,'~Kopieren~')+k('tresor-oeffnen',i,'~Öffnen~')+'</div>'}).join('')},
m:function(x){m.textContent=x},
f:function(){a.value='';a.focus()},
a:function(o,u,w){m.textContent=o+': '+u+' ';var b=document.createElement('button');b.textContent='~Speichern~';
b.onclick=function(){s('tresor-neu','https://'+o+'/',u,w)};m.appendChild(b)}}
</script>)Z";

// The content script of every content tab: offers the login of a submitted form to the vault.
static const char* SKRIPT = R"Z(if(!window.zekiAnmeldung){window.zekiAnmeldung=1;addEventListener('submit',function(e){
var f=e.target,p=f.querySelector('input[type=password]');if(!p||!p.value)return;
var u=f.querySelector('input[type=email],input[type=text],input:not([type])');
ipc.postMessage(['anmeldung',location.host,u?u.value:'',p.value].join('\t'))},true)})Z";
