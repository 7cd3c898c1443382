// Colours for the app's themes: '1' Nature, '2' Zen, '3' Beach.
function renderStyle(theme) {
  var colours = { '1': ['#e3f0d8', '#23421a'], '2': ['#f1ebe0', '#3a3026'], '3': ['#dff0fa', '#0f3d59'] }[theme];
  document.body.style.background = colours[0];
  document.body.style.color = colours[1];
}
