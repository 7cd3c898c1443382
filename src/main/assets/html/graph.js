// Draws [[x, y], ...] on a canvas: a line through the points and a dot on each, with the
// y range written at the left. label(x) gives the text under the first and last point.
function drawGraph(canvas, points, label, showLines, showPoints) {
  var ctx = canvas.getContext('2d'), w = canvas.width, h = canvas.height, pad = 36;
  ctx.clearRect(0, 0, w, h);
  if (!points.length) return;
  var xs = points.map(function (p) { return Number(p[0]); }), ys = points.map(function (p) { return p[1]; });
  var x0 = Math.min.apply(null, xs), x1 = Math.max.apply(null, xs);
  var y0 = Math.min.apply(null, ys) - 5, y1 = Math.max.apply(null, ys) + 5;
  function px(x) { return x1 === x0 ? w / 2 : pad + (x - x0) / (x1 - x0) * (w - 2 * pad); }
  function py(y) { return h - pad - (y - y0) / (y1 - y0) * (h - 2 * pad); }
  ctx.strokeStyle = ctx.fillStyle = '#1a4f7a';
  ctx.font = '12px sans-serif';
  ctx.fillText(Math.round(y1), 2, pad);
  ctx.fillText(Math.round(y0), 2, h - pad);
  ctx.fillText(label(x0), pad, h - 10);
  if (x1 !== x0) ctx.fillText(label(x1), w - pad - ctx.measureText(label(x1)).width, h - 10);
  if (showLines !== false) {
    ctx.beginPath();
    points.forEach(function (p, i) { ctx[i ? 'lineTo' : 'moveTo'](px(xs[i]), py(ys[i])); });
    ctx.stroke();
  }
  if (showPoints !== false) {
    points.forEach(function (p, i) { ctx.beginPath(); ctx.arc(px(xs[i]), py(ys[i]), 3, 0, 2 * Math.PI); ctx.fill(); });
  }
}
