<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The repository of the class: its question groups with their questions, and its questions, each to
     preview, edit, edit as source, open in the module editor or file in a group; all read and changed
     through the REST API. A call that fails shows what the program answered. --%>
<p><a id="newQuestion" href="<%= request.getContextPath() %>/qbeditor/AddInline.do">New question</a>
 <a id="newSource" href="<%= request.getContextPath() %>/qbeditor/EditSource.do">New question from source</a>
 <a id="newModuleQuestion" href="<%= request.getContextPath() %>/modules/dbEdit.AddQuestion?open=new">New question in the module editor</a>
 <a id="uploadBank" href="<%= request.getContextPath() %>/modules/dbEdit.Upload">Upload a question bank</a>
 <a href="<%= request.getContextPath() %>/modules/configureTest.ManageModules">Course modules</a></p>
<p id="message" class="error"></p>
<h3>Question groups</h3>
<form id="groupForm" onsubmit="return repository.newGroup(document.getElementById('groupName').value)">
<input type="text" name="groupName" id="groupName"> <input type="submit" id="newGroup" value="New group"></form>
<div id="groups"></div>
<h3>Questions</h3>
<table class="list" id="questions"><tr><th>Name</th><th></th><th>Group</th></tr></table>
<script type="text/javascript">
var repository = (function () {
  var ctx = '<%= request.getContextPath() %>', cid = <%= com.tallezo.velrenor.session.Context.getContext(session).getCid() %>;
  var groupList = document.getElementById('groups'), table = document.getElementById('questions'), groups, selects;

  // done gets the answer of a call that succeeded; one that failed shows the program's answer
  function call(method, path, body, done) {
    var xhr = new XMLHttpRequest();
    xhr.open(method, ctx + '/rest/' + path);
    xhr.setRequestHeader('Accept', 'application/json');
    xhr.setRequestHeader('Content-Type', 'application/json');
    xhr.onload = function () {
      var text = xhr.responseText;
      if (xhr.status >= 300 || text === 'false') {
        var answer = new DOMParser().parseFromString(text, 'text/html').body.textContent;
        document.getElementById('message').textContent = (answer || xhr.statusText).trim();
      } else if (done) {
        done(text ? JSON.parse(text) : null);
      }
    };
    xhr.send(body ? JSON.stringify(body) : null);
  }

  function link(text, href) {
    return '<a href="' + href + '">' + text + '</a> ';
  }

  // a group, its questions (each to take out of it) and its sub-groups, as a list item; the rows'
  // group lists offer it
  function showGroup(group, list) {
    groups.push(group);
    for (var i = 0; i < selects.length; i++) {
      selects[i].options.add(new Option(group.name, group.uid));
    }
    var item = document.createElement('li'), questions = document.createElement('ul'), subgroups = document.createElement('ul');
    item.appendChild(document.createElement('b')).textContent = group.name;
    item.appendChild(questions);
    item.appendChild(subgroups);
    list.appendChild(item);
    call('GET', 'groups/' + group.uid + '/questions', null, function (members) {
      for (var i = 0; i < members.length; i++) {
        var q = questions.appendChild(document.createElement('li'));
        q.textContent = members[i].name + ' ';
        var out = q.appendChild(document.createElement('a'));
        out.href = '#';
        out.textContent = 'take out';
        out.onclick = takeOut(members[i].uid, group.uid);
      }
    });
    call('GET', 'groups/' + group.uid + '/groups', null, function (children) {
      for (var i = 0; i < children.length; i++) {
        showGroup(children[i], subgroups);
      }
    });
  }

  function takeOut(questionUid, groupUid) {
    return function () {
      call('DELETE', 'questions/' + questionUid + '/groups/' + groupUid, null, load);
      return false;
    };
  }

  // a question's row: its links, which need the id of its current revision, and the groups to file it in
  // where the class has any
  function showQuestion(q) {
    var row = table.insertRow(-1), filing = document.createElement('select');
    selects.push(filing);
    row.insertCell(0).textContent = q.name;
    var links = row.insertCell(1);
    call('GET', 'questions/' + q.uid + '/latestrevision', null, function (revision) {
      links.innerHTML = link('preview', ctx + '/contentmanager/DisplayQuestion.do?actionID=display&amp;questionId=' + revision.id)
        + link('edit', ctx + '/qbeditor/AddInline.do?uid=' + q.uid)
        + link('source', ctx + '/qbeditor/EditSource.do?uid=' + q.uid)
        + link('module editor', ctx + '/modules/dbEdit.AddQuestion?open=edit&amp;id=' + revision.id);
    });
    for (var i = 0; i < groups.length; i++) {
      filing.options.add(new Option(groups[i].name, groups[i].uid));
    }
    var cell = row.insertCell(2), file = document.createElement('input');
    if (!groups.length) {
      return;
    }
    cell.appendChild(filing);
    file.type = 'button';
    file.value = 'File in group';
    file.onclick = function () {
      call('POST', 'questions/' + q.uid + '/groups', {uid: filing.value}, load);
    };
    cell.appendChild(file);
  }

  // the groups first, so that every question's row can offer them
  function load() {
    groups = [];
    selects = [];
    document.getElementById('message').textContent = '';
    groupList.innerHTML = '';
    while (table.rows.length > 1) {
      table.deleteRow(1);
    }
    call('GET', 'groups?source=class', null, function (top) {
      var list = groupList.appendChild(document.createElement('ul'));
      for (var i = 0; i < top.length; i++) {
        showGroup(top[i], list);
      }
      call('GET', 'questions?source=class&pageSize=200', null, function (questions) {
        for (var i = 0; i < questions.length; i++) {
          showQuestion(questions[i]);
        }
      });
    });
  }

  load();
  return {
    newGroup: function (name) {
      call('POST', 'groups', {name: name, creator: {id: cid}}, load);
      return false;
    }
  };
})();
</script>
