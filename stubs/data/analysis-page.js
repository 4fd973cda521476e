// Stand-in for the server's analysis page script: the page side of the app-integration interface
// (ready check, AppIntegration version/read/modify/addEventHandler, PageLayout) over the document that
// the replacement server puts into the page as window.sfDocument (stubs/server/AnalysisPages.java);
// modify posts the changed state back to the server (wp/state), which serves it again on a reload.
(function (w) {
  var d = w.sfDocument, handlers = {}, loaded = false, pos = d.history.position;
  function fire(name, args) { w.setTimeout(function () { if (handlers[name]) handlers[name](args); }, 0); }
  function activeIndex() { return d.history.visited[pos]; }
  function md() {
    return { title: d.title, description: d.description, path: d.path, lastModifiedBy: d.lastModifiedBy,
      modifiedDate: d.modifiedDate, authoring: false, totalComments: 0, commentsVisible: false,
      backgroundColor: d.backgroundColor, foregroundColor: d.foregroundColor, navigationMode: d.navigationMode,
      showManualRefresh: d.showManualRefresh, historyBack: pos > 0, historyForward: pos < d.history.visited.length - 1,
      pages: d.pages.map(function (p, i) {
        return { title: p.title, id: 'page' + i, index: i, active: i === activeIndex(), visualsCount: p.visuals.length,
          showActiveVisualMaximized: !!p.maximized, activeVisualIndex: p.activeVisual || 0 };
      }),
      panels: d.panels.map(function (p) { return { panelIdentifier: p.id, title: p.title, visible: p.visible }; }) };
  }
  function save() {
    d.history.position = pos;
    var x = new XMLHttpRequest();
    x.open('POST', 'state?' + /waid=[^&]*/.exec(w.location.search)[0], false);
    x.setRequestHeader('Content-Type', 'application/json');
    x.send(JSON.stringify({ properties: d.properties, panels: d.panels, history: d.history }));
  }
  function show(index) { d.history.visited.splice(pos + 1); d.history.visited.push(index); pos++; }
  function visualAt(pt) {
    var p = d.pages[activeIndex()], n = p.visuals.length, width = d.layout.width / n, i = Math.floor(pt.x / width);
    return i >= 0 && i < n && pt.y >= 0 && pt.y < d.layout.height ? i : -1;
  }
  function maximize(on) { d.pages[activeIndex()].maximized = on; fire('ShowActiveVisualMaximizedChanged', { showActiveVisualMaximized: on }); }
  function step(by) {
    var p = d.pages[activeIndex()], n = p.visuals.length;
    p.activeVisual = ((p.activeVisual || 0) + by + n) % n;
    fire('ActiveVisualChanged');
  }
  w.addEventListener('load', function () {
    loaded = true;
    if (d.refreshAfterMs >= 0) w.setTimeout(function () { d.showManualRefresh = true; fire('ManualRefreshEnabledChanged', { showManualRefresh: true }); }, d.refreshAfterMs);
    if (d.updateAfterMs >= 0) w.setTimeout(function () { fire('UpdateRequired', md()); }, d.updateAfterMs);
  });
  w.Spotfire = {
    WebAnalysis: { isReady: function () { return loaded; } },
    AppIntegration: {
      version: function () { return d.apiVersion; },
      addEventHandler: function (name, f) { handlers[name] = f; },
      read: function (name, args, callback) {
        var result;
        if (name === 'GetMetadata') result = md();
        else if (name === 'GetDocumentProperties') result = { properties: d.properties.filter(function (p) {
          return args.propertyNames.indexOf(p.name) >= 0; }) };
        w.setTimeout(function () { callback(result); }, 0);
      },
      modify: function (name, args) {
        if (name === 'SetActivePage') { if (args.pageIndex !== activeIndex()) show(args.pageIndex); fire('PagesChanged', md()); }
        else if (name === 'HistoryGoBack' && pos > 0) { pos--; fire('PagesChanged', md()); }
        else if (name === 'HistoryGoForward' && pos < d.history.visited.length - 1) { pos++; fire('PagesChanged', md()); }
        else if (name === 'SetPanelVisibility') {
          d.panels.forEach(function (p) { if (p.id === args.id) p.visible = args.visible; });
          fire('PanelVisibilityChanged', md());
        } else if (name === 'SetDocumentProperties') {
          args.properties.forEach(function (n) { d.properties.forEach(function (p) {
            if (p.name === n.name) p.value = n.value === undefined ? '' : String(n.value).replace(',', '.'); }); });
          fire('DocumentPropertyChanged');
        } else return;
        save();
      }
    },
    PageLayout: {
      getBoundsForVisualAtPoint: function (pt) {
        var i = visualAt(pt), width = d.layout.width / d.pages[activeIndex()].visuals.length;
        return i < 0 ? null : { x: i * width, y: 0, width: width, height: d.layout.height };
      },
      enterMaximizedVisualMode: function (pt) { var i = visualAt(pt); if (i >= 0) { d.pages[activeIndex()].activeVisual = i; maximize(true); } },
      exitMaximizedVisualMode: function () { maximize(false); },
      setActiveVisualToNext: function () { step(1); },
      setActiveVisualToPrevious: function () { step(-1); },
      turnOffMaximizedVisualControl: function (off) { d.maximizeControlOff = off; }
    }
  };
})(window);
