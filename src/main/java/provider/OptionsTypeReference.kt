package provider

import com.fasterxml.jackson.core.type.TypeReference

import vo.config.OptionsVO

// options 변환 TypeReference 전용 클래스
internal class OptionsTypeReference : TypeReference<OptionsVO>()
