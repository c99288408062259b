/* Actions of the module pages: the form "cgiForm" posts to the module with actionID set. */
function setField(form, name, value) {
  var e = form.elements[name];
  if (!e) {
    e = document.createElement('input');
    e.type = 'hidden';
    e.name = name;
    form.appendChild(e);
  }
  if (e.length && !e.tagName) {
    for (var i = 0; i < e.length; i++) { e[i].value = value; }
  } else {
    e.value = value;
  }
}

function doAction(action, arg) {
  var form = document.forms['cgiForm'];
  setField(form, 'actionID', action);
  if (arg !== null && arg !== undefined) { setField(form, 'goto', arg); }
  form.target = '';
  form.submit();
  return false;
}

function gotoPage(page) { return doAction('goto', page); }

function doReturn(page) { return gotoPage(page); }

function viewDetails(k) {
  setField(document.forms['cgiForm'], 'show', k);
  return doAction('showQuestion', null);
}

function closeWindow() {
  window.close();
  if (!window.closed) { window.location.href = document.getElementsByTagName('base')[0].href + 'Homepage.do'; }
}

/* Posts the answers of this page to the in-session grade report, in its own window. */
function doInSessionFeedback() {
  var form = document.forms['cgiForm'];
  var action = form.action;
  window.open('', 'feedback', 'width=700,height=500,scrollbars=yes,resizable=yes');
  form.action = document.getElementsByTagName('base')[0].href + 'modules/calveVex.InSessionGradeReport';
  form.target = 'feedback';
  form.submit();
  form.action = action;
  form.target = '';
}

/* A question's hint link (Question.getHintsLinks): the module of the page shows the hint id of the
   question at index asi of the answer sheet in its own window, and takes its penalty in test testId. */
function showHint(id, asi, testId, mode) {
  var form = document.forms['edu_form'];
  window.open(form.action + '?actionID=hint&id=' + id + '&asi=' + encodeURIComponent(asi) + '&testId=' + testId
    + '&assignment_mode=' + encodeURIComponent(mode), 'hint', 'width=500,height=300,scrollbars=yes,resizable=yes');
}

/* WhichTest: go back to the active test (mode ALLOW_RE_ENTRY) or grade it and start the requested one. */
function whichTest(mode, testName, testId) {
  var form = document.forms['cgiForm'];
  setField(form, 'modeRequested', mode);
  if (testName !== null) { setField(form, 'testName', testName); }
  if (testId !== null) { setField(form, 'testId', testId); }
  return doAction('', null);
}

/* The equation editor's stand-in: each div.mathEditor of a question gets a text box for a formula
   on one line. A Palette question's hidden field (input.mathEditorValue after the div, written
   URL-encoded) takes the formula as presentation MathML, which its grader reads; the field named by
   data-field (a formula, Maple or other math question) takes the text, which its grader reads too. */
function startMathEditors() {
  var divs = document.querySelectorAll('div.mathEditor');
  for (var i = 0; i < divs.length; i++) {
    var div = divs[i], field = div.getAttribute('data-field') ? document.getElementsByName(div.getAttribute('data-field'))[0] : null;
    for (var e = div.nextSibling; !field && e; e = e.nextSibling) {
      if (e.className === 'mathEditorValue') { field = e; }
    }
    if (div.mathBox || !field) { continue; }
    var palette = field.className === 'mathEditorValue';
    if (palette && field.value) {
      try { field.value = decodeURIComponent(field.value); } catch (err) {}
    }
    var box = document.createElement('input');
    box.type = 'text';
    box.size = 40;
    box.className = 'mathEditorBox';
    box.value = /^\s*<math/.test(field.value) ? mathToText(field.value) : field.value;
    box.disabled = div.getAttribute('data-disabled') === 'true';
    box.oninput = box.onchange = (function (box, field, palette) {
      return function () { field.value = palette ? textToMath(box.value) : box.value; };
    })(box, field, palette);
    div.mathBox = box;
    div.appendChild(box);
  }
}

/* Puts what each equation editor holds into its field (before a plot, which reads the field). */
function readAppletItems() {
  var divs = document.querySelectorAll('div.mathEditor');
  for (var i = 0; i < divs.length; i++) {
    if (divs[i].mathBox) { divs[i].mathBox.onchange(); }
  }
}

/* A formula on one line (x^2+1, (x+1)/2, 2x, sqrt(x), sin(x)) as presentation MathML. */
function textToMath(s) {
  var t = s.match(/\d+\.?\d*|\.\d+|[A-Za-z]+|\*\*|<=|>=|\S/g) || [], i = 0;
  var FUNCTIONS = /^(sqrt|sin|cos|tan|cot|sec|csc|arcsin|arccos|arctan|sinh|cosh|tanh|ln|log|exp|abs)$/;
  function esc(x) { return x.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;'); }
  function row(list) { return list.length === 1 ? list[0] : '<mrow>' + list.join('') + '</mrow>'; }
  /* an operand of a fraction or a power, without its parentheses */
  function bare(f) { return row(f.paren ? f.list.slice(1, f.list.length - 1) : f.list); }
  function expr() {
    var list = term().list;
    while (i < t.length && /^([-+=<>,]|<=|>=)$/.test(t[i])) { list.push('<mo>' + esc(t[i++]) + '</mo>'); list = list.concat(term().list); }
    return list;
  }
  function term() {
    var f = power(), list = f.list;
    while (i < t.length) {
      if (t[i] === '/') { i++; list = ['<mfrac>' + bare(f) + bare(power()) + '</mfrac>']; f = {list: list}; }
      else if (t[i] === '*') { i++; list.push('<mo>*</mo>'); list = list.concat(power().list); f = {list: list}; }
      else if (/^[\w.(]/.test(t[i])) { list = list.concat(power().list); f = {list: list}; }
      else { break; }
    }
    return f;
  }
  function power() {
    var f = factor();
    if (t[i] === '^' || t[i] === '**') { i++; return {list: ['<msup>' + row(f.list) + bare(power()) + '</msup>']}; }
    return f;
  }
  function factor() {
    var x = t[i++];
    if (x === undefined) { return {list: []}; }
    if (x === '-') { return {list: ['<mo>-</mo>'].concat(power().list)}; }
    if (/^[\d.]/.test(x)) { return {list: ['<mn>' + x + '</mn>']}; }
    if (x === '(') {
      var inner = expr();
      if (t[i] === ')') { i++; }
      return {list: ['<mo>(</mo>'].concat(inner, ['<mo>)</mo>']), paren: true};
    }
    if (/^[A-Za-z]/.test(x)) {
      if (FUNCTIONS.test(x) && t[i] === '(') {
        var arg = factor();
        return {list: [x === 'sqrt' ? '<msqrt>' + bare(arg) + '</msqrt>' : '<mrow><mi>' + x + '</mi>' + row(arg.list) + '</mrow>']};
      }
      if (x === 'pi') { return {list: ['<mi>&#x3C0;</mi>']}; }
      return {list: x.split('').map(function (c) { return '<mi>' + c + '</mi>'; })};
    }
    return {list: ['<mo>' + esc(x) + '</mo>']};
  }
  var list = expr();
  while (i < t.length) { list.push('<mo>' + esc(t[i++]) + '</mo>'); }
  return '<math>' + list.join('') + '</math>';
}

/* Presentation MathML back as a formula on one line. */
function mathToText(mml) {
  function group(x) { return /^[\w.]+$/.test(x) ? x : '(' + x + ')'; }
  function text(e) {
    var k = [];
    for (var c = e.firstElementChild; c; c = c.nextElementSibling) { k.push(text(c)); }
    switch (e.localName) {
      case 'mi': case 'mn': case 'mo': case 'mtext':
        return e.textContent.trim().replace(/[\u22c5\u00d7\u2062]/g, '*').replace(/\u2212/g, '-').replace(/\u2061/g, '').replace(/\u03c0/g, 'pi');
      case 'msup': return group(k[0]) + '^' + group(k[1]);
      case 'mfrac': return group(k[0]) + '/' + group(k[1]);
      case 'msqrt': return 'sqrt(' + k.join('') + ')';
      default: return k.reduce(function (a, b) { return a + (/[A-Za-z]$/.test(a) && /^[A-Za-z]/.test(b) ? ' ' : '') + b; }, '');
    }
  }
  var doc = new DOMParser().parseFromString(mml, 'text/xml');
  return doc.getElementsByTagName('parsererror').length ? mml : text(doc.documentElement);
}

/* A small window showing this HTML. */
function popupMessage(html, title) {
  var w = window.open('', 'message', 'width=460,height=260,scrollbars=yes,resizable=yes');
  w.document.open();
  w.document.write('<!DOCTYPE html><html><head><meta charset="UTF-8"><title>' + (title || '') + '</title></head><body>'
    + html + '</body></html>');
  w.document.close();
  return w;
}

function openWindow(url, name, features) {
  return window.open(url, name, features);
}

var MATH_ENTRY_HELP = {
  text_mode: 'Type the formula on one line: ^ for a power (x^2), * or nothing for a product (2*x, 2x), / for a quotient, '
    + 'parentheses to group ((x+1)/(x-1)), and functions with their argument in parentheses: sqrt(x), sin(x), ln(x), exp(x). pi is 3.14159...',
  symbol_mode: 'Type the formula in the box on one line as in text entry (x^2, (x+1)/2, sqrt(x)); Preview shows it written out. '
    + 'The link under the box switches to text entry.',
  chem_text_mode: 'Type the formula with the number of each atom after its symbol (H2O, C6H12O6), a charge after ^ (SO4^2-, Na^+) '
    + 'and a state in parentheses (NaCl(aq)). Symbols are case sensitive: Co is cobalt, CO carbon monoxide.',
  chem_symbol_mode: 'Type the formula in the box as in text entry: numbers of atoms after their symbols (H2O), a charge after ^ (SO4^2-).'
};

/* The question's Help link: how to enter a formula in this mode (text_mode, symbol_mode, chem_...). */
function getHelp(topic, url) {
  popupMessage('<p>' + (MATH_ENTRY_HELP[topic] || MATH_ENTRY_HELP.text_mode) + '</p>', 'Help');
}

/* The question's Preview link: the formula of the field, written out. */
function previewFormula(name, mode) {
  var field = document.getElementsByName(name)[0], value = field ? field.value : '';
  popupMessage('<math display="block">' + (/^\s*<math/.test(value) ? value : textToMath(value)).replace(/^\s*<math[^>]*>/, '')
    + '<p><code>' + value.replace(/&/g, '&amp;').replace(/</g, '&lt;') + '</code></p>', 'Preview');
}

/* A chemical formula with its numbers of atoms as subscripts and its charge as a superscript. */
function previewChemistry(value) {
  var html = (value || '').replace(/&/g, '&amp;').replace(/</g, '&lt;')
    .replace(/\^\(?(\d*[-+])\)?/g, '<sup>$1</sup>').replace(/([A-Za-z)\]])(\d+)/g, '$1<sub>$2</sub>');
  popupMessage('<p style="font-size:150%">' + html + '</p>', 'Preview');
}

/* A Maple question's Plot link: the plot statement with the entry as $RESPONSE, drawn by the plot server. */
function popupMaplePlot(statement, entry, type, libname, driver) {
  if (/^mathml/.test(type) && !/^\s*<math/.test(entry)) { type = type.replace('mathml', 'text'); }
  window.open('modules/velreNor.plotserver.PlotServer?maple=' + encodeURIComponent(statement)
    + '&plot=' + encodeURIComponent(encodeURIComponent(entry)) + '&type=' + encodeURIComponent(type)
    + '&libname=' + encodeURIComponent(libname || '') + (driver ? '&plotdriver=' + encodeURIComponent(driver) : ''),
    'plot', 'width=480,height=480,resizable=yes');
}

/* The changeMathMode links switch between text entry and the equation editor (cookie useMathEditor,
   which the questions read) and show the page again with its answers. */
document.addEventListener('click', function (e) {
  var a = e.target.closest ? e.target.closest('a.changeMathMode') : null;
  if (!a) { return; }
  e.preventDefault();
  var base = document.getElementsByTagName('base')[0];
  document.cookie = 'useMathEditor=' + !/(^|;\s*)useMathEditor=true/.test(document.cookie) + '; path='
    + (base ? base.getAttribute('href') : '/');
  var form = a.closest('form') || document.forms['cgiForm'];
  if (form) {
    readAppletItems();
    setField(form, 'actionID', 'refresh');
    form.target = '';
    form.submit();
  } else {
    location.reload();
  }
});

document.addEventListener('DOMContentLoaded', startMathEditors);

/* Menu links that carry an actionID post the form instead, so that the answers go with them. */
window.addEventListener('load', function () {
  if (!document.forms['cgiForm']) { return; }
  var links = document.getElementsByTagName('a');
  for (var i = 0; i < links.length; i++) {
    var m = /[?&]actionID=([^&]*)/.exec(links[i].getAttribute('href') || '');
    if (m) {
      links[i].onclick = (function (action, href) {
        return function () {
          var g = /[?&]goto=([^&]*)/.exec(href);
          return doAction(decodeURIComponent(action), g ? g[1] : null);
        };
      })(m[1], links[i].getAttribute('href'));
    }
  }
  var clock = document.getElementById('clock');
  if (clock) {
    var left = parseInt(clock.getAttribute('data-seconds'), 10);
    setInterval(function () {
      if (left > 0) { left--; }
      clock.innerHTML = Math.floor(left / 60) + ':' + ('0' + left % 60).slice(-2);
    }, 1000);
  }
});
