// 페이지 렌더 스크립트 (PhantomJS)
// phantomjs render.js <url> <result path> <zoom> <method> <params> <header> <footer> <paper>
// params, header, footer는 URL 인코딩된 JSON. header, footer는 PdfRenderer.getHeaderOrFooter의 결과로
// 페이지 번호 또는 default를 키로 가지며, NO를 가지면 없음.
var system = require('system');
var page = require('webpage').create();
var args = system.args;

function decode(str) {
	return JSON.parse(decodeURIComponent((str || '{}').replace(/\+/g, ' ')));
}

var url = args[1];
var resultPath = args[2];
var zoom = parseFloat(args[3]) || 1;
var method = (args[4] || 'get').toLowerCase();
var params = decode(args[5]);
var header = decode(args[6]);
var footer = decode(args[7]);
var paper = args[8] || 'A4';

// 페이지별 헤더/푸터 (텍스트 또는 이미지, 정렬, 글자색)
function band(spec) {
	if (spec.NO) {
		return undefined;
	}
	return {
		height: '1cm',
		contents: phantom.callback(function (pageNum, numPages) {
			var item = spec[String(pageNum)] || spec['default'];
			if (!item) {
				return '';
			}
			var content = item.type === 'image' ? '<img src="' + item.content + '" style="max-height:0.9cm">' : (item.content || '');
			return '<div style="text-align:' + item.align + ';color:' + item.color + '">' + content + '</div>';
		})
	};
}

function toQuery(obj) {
	var parts = [];
	for (var key in obj) {
		if (key !== 'NO') {
			parts.push(encodeURIComponent(key) + '=' + encodeURIComponent(obj[key]));
		}
	}
	return parts.join('&');
}

page.zoomFactor = zoom;
page.paperSize = { format: paper, orientation: 'portrait', margin: '1cm', header: band(header), footer: band(footer) };

function onOpen(status) {
	if (status !== 'success') {
		console.log('Error: cannot open ' + url);
		phantom.exit(1);
		return;
	}
	window.setTimeout(function () {
		page.render(resultPath);
		console.log('Rendered ' + url + ' to ' + resultPath);
		phantom.exit(0);
	}, 200);
}

if (method === 'post') {
	page.open(url, 'post', toQuery(params), onOpen);
} else {
	page.open(url, onOpen);
}
