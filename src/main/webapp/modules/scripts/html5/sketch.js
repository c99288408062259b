/* Stand-in for the sketching widget (SketchQuestion): the student describes the graph in words or
   as points (x,y) on the board of the question's axes, ticks and grid; see base.js. */
(window.html5Widgets = window.html5Widgets || {}).sketch = function (div) {
  var axes = (div.getAttribute('data-axes') || '-10,10,-10,10').split(',');
  var text = 'Board: x from ' + axes[0] + ' to ' + axes[1] + ', y from ' + axes[2] + ' to ' + axes[3];
  if (div.getAttribute('data-ticks')) { text += ', ticks ' + div.getAttribute('data-ticks'); }
  if (div.getAttribute('data-grid')) { text += ', grid ' + div.getAttribute('data-grid'); }
  html5Note(div, text + '. Describe your sketch, for example by the points (x,y) it passes through:');
  html5AnswerBox(div, 4);
};
