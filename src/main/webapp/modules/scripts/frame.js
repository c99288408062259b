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
