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
  var mml = '<math xmlns="http://www.w3.org/1998/Math/MathML">' + toMathML(formula) + '</math>';
  var start = typeof textarea.selectionStart === 'number' ? textarea.selectionStart : textarea.value.length;
  var end = typeof textarea.selectionEnd === 'number' ? textarea.selectionEnd : start;
  textarea.value = textarea.value.slice(0, start) + mml + textarea.value.slice(end);
}

/* Numbers, names and signs in a row; ( ) group, ^ raises what follows (a token or a group). */
function toMathML(formula) {
  var tokens = formula.match(/\d*\.?\d+|[A-Za-z]+|\S/g) || [], i = 0;
  function token(t) {
    var tag = /^[\d.]+$/.test(t) ? 'mn' : /^[A-Za-z]/.test(t) ? 'mi' : 'mo';
    return '<' + tag + '>' + t.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;') + '</' + tag + '>';
  }
  function group(fenced) {
    i++;
    var inner = row(')');
    i++;
    return fenced ? '<mrow><mo>(</mo>' + inner + '<mo>)</mo></mrow>' : '<mrow>' + inner + '</mrow>';
  }
  function item(fenced) {
    return tokens[i] === '(' ? group(fenced) : i < tokens.length ? token(tokens[i++]) : '<mrow></mrow>';
  }
  function row(end) {
    var out = [];
    while (i < tokens.length && tokens[i] !== end) {
      if (tokens[i] === '^' && out.length > 0) {
        i++;
        out.push('<msup>' + out.pop() + item(false) + '</msup>');
      } else {
        out.push(item(true));
      }
    }
    return out.join('');
  }
  return '<mrow>' + row(null) + '</mrow>';
}
