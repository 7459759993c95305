{
  "main": [
    {"name": "contact", "regexp": "true", "priority": "1", "data": ["<call><Contact>"]},
    {"name": "app", "regexp": "true", "priority": "1", "data": ["<open><Apps>"]},
    {"name": "music", "regexp": "true", "priority": "1", "data": ["<play><Song>", "<play><Singer>"]},
    {"name": "confirm", "regexp": "true", "priority": "1", "data": ["<Confirm>"]},
    {"name": "scene", "regexp": "true", "priority": "1", "data": ["<Scene>"]},
    {"name": "custom", "regexp": "true", "priority": "1", "data": ["<Custom>"]},
    {"name": "setting", "regexp": "true", "priority": "1", "data": ["<Setting>"]}
  ],
  "action": [
    {"name": "call", "data": ["打电话给", "打给", "呼叫"]},
    {"name": "open", "data": ["打开", "启动"]},
    {"name": "play", "data": ["我想听", "播放"]}
  ],
  "param": [
    {"name": "call", "action": ["call"], "params": ["MESSAGE", "Contact"],
     "protocal": "[{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.call\",\"code\":\"CALL\",\"semantic\":{\"intent\":{\"name\":\"{1}\"}}}]"},
    {"name": "open", "action": ["open"], "params": ["MESSAGE", "Apps"],
     "protocal": "[{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.appmgr\",\"code\":\"APP_LAUNCH\",\"semantic\":{\"intent\":{\"name\":\"{1}\"}}}]"},
    {"name": "song", "action": ["play"], "params": ["MESSAGE", "Song"],
     "protocal": "[{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.music\",\"code\":\"SEARCH_SONG\",\"semantic\":{\"intent\":{\"song\":\"{1}\"}}}]"},
    {"name": "singer", "action": ["play"], "params": ["MESSAGE", "Singer"],
     "protocal": "[{\"rc\":0,\"text\":\"{0}\",\"service\":\"cn.gardario.music\",\"code\":\"SEARCH_ARTIST\",\"semantic\":{\"intent\":{\"artist\":\"{1}\"}}}]"},
    {"name": "confirm", "params": ["MESSAGE", "Confirm"],
     "Confirm": [["ok", "确定", "好的", "是的"], ["cancel", "取消", "不要"]],
     "protocal": "[{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_LOCAL\",\"confirm\":\"{1}\"}]"},
    {"name": "scene", "params": ["MESSAGE", "Scene"],
     "protocal": "[{\"rc\":0,\"text\":\"{0}\",\"service\":\"DOMAIN_FULLVOICE\",\"code\":\"ACT_VOICE_CLICK\",\"tag\":\"{1}\"}]"}
  ]
}
