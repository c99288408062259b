/* The question editors' scripts (dbEdit): the weights of a multipart question's parts, and a plain
   stand-in for the symbolic equation editor (runMathEditor), which is not part of this program: a
   box under the text being edited, whose formula (typed as 1-D text, e.g. x^(n+1)/2) goes into that
   text at the cursor as presentation MathML. */

/* A multipart question's part id: its box select.<id> is ticked while its whole weight.<id> is above 0. */
function weightOf(id) {
  var n = parseInt(document.forms['cgiForm'].elements['weight.' + id].value, 10);
  return isNaN(n) ? 0 : n;
}

function setWeight(id, w) {
  var form = document.forms['cgiForm'];
  form.elements['weight.' + id].value = w;
  form.elements['select.' + id].checked = w > 0;
}

function incr(id) { setWeight(id, Math.min(weightOf(id) + 1, 99)); }

function decr(id) { setWeight(id, Math.max(weightOf(id) - 1, 0)); }

function clicksel(id) {
  var on = document.forms['cgiForm'].elements['select.' + id].checked;
  setWeight(id, on ? Math.max(weightOf(id), 1) : 0);
}

/* The window the parts' links show their question in. */
function openDisp() {
  window.open('', 'mpdisp', 'width=640,height=480,scrollbars=yes,resizable=yes');
}

var mathEditorTarget = null;

document.addEventListener('focusin', function (e) {
  if (e.target.tagName === 'TEXTAREA') { mathEditorTarget = e.target; }
});

function runMathEditor() {
  var old = document.getElementById('mathEditorBox');
  if (old) { old.parentNode.removeChild(old); }
  var target = mathEditorTarget || document.forms['cgiForm'].getElementsByTagName('textarea')[0];
  var box = document.createElement('div');
  box.id = 'mathEditorBox';
  box.className = 'equationEditor';
  box.innerHTML = '<input type="text" size="50"> <input type="button" value="Insert">';
  target.parentNode.insertBefore(box, target.nextSibling);
  var field = box.firstChild;
  var insert = function () {
    insertFormula(target, field.value);
    box.parentNode.removeChild(box);
    return false;
  };
  box.lastChild.onclick = insert;
  field.onkeydown = function (e) { return e.keyCode === 13 ? insert() : true; };
  field.focus();
}

function insertFormula(textarea, formula) {
  if (formula.replace(/\s+/g, '') === '') { return; }
  // textToMath: the question pages' formula reader (modules/scripts/frame.js, which every page loads)
  var mml = textToMath(formula).replace('<math>', '<math xmlns="http://www.w3.org/1998/Math/MathML">');
  var start = typeof textarea.selectionStart === 'number' ? textarea.selectionStart : textarea.value.length;
  var end = typeof textarea.selectionEnd === 'number' ? textarea.selectionEnd : start;
  textarea.value = textarea.value.slice(0, start) + mml + textarea.value.slice(end);
}
