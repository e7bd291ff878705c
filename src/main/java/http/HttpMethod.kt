package http

import nh.i_2

@i_2(generateAdapter = false)
enum class HttpMethod { GET, PUT, POST, DELETE }
