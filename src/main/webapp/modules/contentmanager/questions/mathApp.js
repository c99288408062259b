/* Math App questions (MathAppQuestion): the worksheet, on the Math App server, shows in the iframe
   mw_frame.<id>; its address (ans.<id>.mw) takes the page key (ans.<id>.wp_key), the program's
   address (taserver), the question's parameters (ans.<id>.mw_specific_params) and, to restore a
   worksheet, its saved data (ans.<id>.mw_data). */

function mathAppField(name) {
  var field = document.getElementsByName(name)[0];
  return field ? field.value : '';
}

/* Loads the worksheet of question id into its frame; restore sends its saved data, isStatic shows it
   for review only (also when the question's mode field says static). */
function submitToIframe(id, restore, isStatic) {
  var prefix = 'ans.' + id + '.', frame = document.getElementById('mw_frame.' + id);
  var url = mathAppField(prefix + 'mw');
  if (!frame || !url) { return; }
  url += (url.indexOf('?') < 0 ? '?' : '&') + 'wp_key=' + encodeURIComponent(mathAppField(prefix + 'wp_key'))
    + '&taserver=' + encodeURIComponent(mathAppField('taserver'))
    + '&mw_specific_params=' + encodeURIComponent(mathAppField(prefix + 'mw_specific_params'));
  if (restore) { url += '&mw_data=' + encodeURIComponent(mathAppField(prefix + 'mw_data')); }
  if (isStatic || mathAppField(prefix + 'mode') === 'static') { url += '&mode=static'; }
  frame.width = '100%';
  frame.height = '400';
  frame.onload = function () {
    var loaded = document.getElementsByName('loaded.' + frame.id)[0];
    if (loaded) { loaded.value = '1'; }
  };
  frame.src = url;
}

/* The review of an answer: the worksheet as it was left, in place of its image. */
function showStatic(wpkey) {
  var image = document.getElementById('mw_frame.' + wpkey + '-img');
  if (image) { image.style.display = 'none'; }
  submitToIframe(wpkey, true, true);
}

/* Closes the worksheet of a preview (the page key in the field wpkeyField) on the Math App server. */
function closePreviewWorksheet(wpkeyField, mwField) {
  var body = 'actionID=closePreviewWorksheet&wpkey=' + encodeURIComponent(mathAppField(wpkeyField));
  if (navigator.sendBeacon) {
    navigator.sendBeacon('contentmanager/DisplayQuestion.do', new URLSearchParams(body));
    return;
  }
  var request = new XMLHttpRequest();
  request.open('POST', 'contentmanager/DisplayQuestion.do', true);
  request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
  request.send(body);
}

/* A preview's worksheet (doClose, written by the preview) closes when the page is left. */
window.addEventListener('pagehide', function () {
  if (typeof doClose === 'function') { doClose(); }
});
